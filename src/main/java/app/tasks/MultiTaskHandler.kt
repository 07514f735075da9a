package app.tasks

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.media.session.Logging
import android.util.Base64
import android.util.Log

import billing.BillingCallbackApi
import billing.ProductType
import billing.ReplyHandler
import billing.UserChoiceDetails
import billing.UserChoiceProduct

import callbacks.ResultAdapter

import com.google.gson.internal.UnsafeAllocator
import com.google.gson.internal.reflect.ReflectionHelper

import construction.InstanceFactory

import core.TileRenderPlugin
import core.TransportConfig

import cursors.RowHandler

import errors.EncodingFailure

import functions.SimpleCallback

import guard.GuardedTask

import input.KeyEventCallback

import jobs.JobRunnable

import json.JsonWriterContext

import messaging.CallHandler
import messaging.ChoiceDetails
import messaging.MethodInvocation
import messaging.ReplyListener

import metrics.BasicChannel
import metrics.MetricsSnapshot

import model.ResponseParser

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.Executor
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import org.json.JSONException
import org.json.JSONObject

import persistence.CleanupTask
import persistence.EventStore

import plugins.RenderTileTask
import plugins.UpdateInstaller

import priority.Priorities

import results.ChannelResult

import upload.ContextScheduler
import upload.MetricsUploader

// One class for several small handlers; [kind] selects which behaviour [target] takes part in.
class MultiTaskHandler(
    @JvmField val kind: Int,
    @JvmField val target: Any?
) : GuardedTask, CallHandler, ReplyListener, InstanceFactory {

    /**
     * Calls are routed by kind. Kind 5 treats target as a TileRenderPlugin and answers renderTile,
     * close and availableMemory. Every other kind treats target as an UpdateInstaller and answers
     * only installUpdate. renderTile does not answer result here: it passes result to
     * RenderTileTask, which replies later.
     */
    @SuppressLint("PackageManagerGetSignatures")
    override fun onMethodCall(call: MethodInvocation, result: ChannelResult) {
        when (kind) {
            5 -> {
                val plugin = target as TileRenderPlugin
                // renderTile and close queue their work on the plugin's executor instead of
                // running it inline; availableMemory is computed and answered directly.
                val executor: Executor = plugin.executor
                when (call.method) {
                    "renderTile" -> {
                        // Numeric arguments are accepted as any Number and widened, so an Int 10
                        // becomes 10.0. page is the only optional one and defaults to 0 when
                        // absent.
                        val path = call.argument("path") as String?
                        val page = (call.argument("page") as Number?)?.toInt() ?: 0
                        val left = (call.argument("left") as Number?)?.toDouble()
                        val top = (call.argument("top") as Number?)?.toDouble()
                        val w = (call.argument("width") as Number?)?.toDouble()
                        val h = (call.argument("height") as Number?)?.toDouble()
                        val scale = (call.argument("scale") as Number?)?.toDouble()
                        // If any argument other than page is missing, the call answers bad_args
                        // and nothing is queued.
                        if (path == null || left == null || top == null || w == null || h == null || scale == null) {
                            result.error("bad_args", "renderTile 参数不完整", null)
                            return
                        }

                        executor.execute(
                            RenderTileTask(plugin, path, page, left, top, w, h, scale, result)
                        )
                    }
                    "close" -> {
                        // success(null) is sent right after queueing JobRunnable(4, plugin),
                        // without waiting for that job to run.
                        executor.execute(JobRunnable(4, plugin))
                        result.success(null)
                    }
                    "availableMemory" -> {
                        val am = plugin.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                        val mi = ActivityManager.MemoryInfo()
                        am.getMemoryInfo(mi)
                        // The threshold is subtracted and the result is clamped at zero, in bytes.
                        // For example, availMem 800 MB with threshold 200 MB reports 600 MB, while
                        // availMem 500 MB with threshold 600 MB reports 0 rather than a negative
                        // number.
                        val available = (mi.availMem - mi.threshold).coerceAtLeast(0L)
                        result.success(available)
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                // The UpdateInstaller holds pendingResult and apkFile between calls. They mark one
                // install in progress.
                val channel = target as UpdateInstaller
                if (call.method != "installUpdate") {
                    result.notImplemented()
                    return
                }

                // A non-null pendingResult means an earlier install is still waiting. The new
                // request is refused with INSTALL_BUSY and the stored state is left untouched.
                if (channel.pendingResult != null) {
                    result.error("INSTALL_BUSY", "系统安装正在进行中", null)
                    return
                }

                // Every exception raised below is caught by the handler at the end. That includes
                // the IllegalArgumentException thrown by require. The handler clears the stored
                // state and reports INSTALL_FAILED with the exception's message.
                try {
                    // A missing path or sha256 throws IllegalStateException, and its message
                    // becomes the error text.
                    val path = call.argument("path") as String?
                        ?: throw IllegalStateException("安装包路径为空")
                    val expectedSha256 = call.argument("sha256") as String?
                        ?: throw IllegalStateException("缺少安装包校验值")
                    // canonicalFile resolves ".." segments and symbolic links, so the folder check
                    // below compares real locations. For example, app_updates/../x.apk resolves
                    // outside the folder and is rejected.
                    val signedApk = File(path).canonicalFile
                    // The separator is appended before the prefix test. Without it, a sibling
                    // folder such as app_updates2 would pass the check, because its path string
                    // starts with the folder's path.
                    val updateDir = File(channel.activity.filesDir, "app_updates").canonicalFile

                    // Only an existing .apk file inside the app's own update folder is accepted
                    require(
                        signedApk.path.startsWith(updateDir.path + File.separator) &&
                            signedApk.name.substringAfterLast('.', "") == "apk" &&
                            signedApk.isFile
                    ) {
                        "安装包路径无效"
                    }

                    // The hash is computed by streaming the file in 64 KiB chunks, so a large
                    // archive is never held in memory at once.
                    val digest = MessageDigest.getInstance("SHA-256")
                    signedApk.inputStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        var read: Int
                        // read returns -1 at end of stream, which ends the loop. Only the bytes
                        // actually read are fed to the digest.
                        while (input.read(buffer).also { read = it } >= 0) {
                            digest.update(buffer, 0, read)
                        }
                    }
                    // Each digest byte becomes two lowercase hex digits, giving 64 characters. A
                    // negative byte such as -1 formats as "ff", not as a signed value.
                    val actualSha256 = digest.digest().joinToString("") { "%02x".format(it) }
                    // The comparison ignores case, so an expected value in uppercase hex still
                    // matches.
                    require(actualSha256.equals(expectedSha256, ignoreCase = true)) { "安装包校验失败，请重新下载" }

                    val packageManager = channel.activity.packageManager
                    // The same flag is used for both the archive and the installed package, so
                    // their signer lists come from the same source. P and later read signing
                    // certificates; earlier levels read the deprecated signatures field.
                    val archiveFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        PackageManager.GET_SIGNING_CERTIFICATES
                    } else {
                        @Suppress("DEPRECATION")
                        PackageManager.GET_SIGNATURES
                    }
                    // getPackageArchiveInfo returns null when the file cannot be parsed as a
                    // package, and that is turned into an exception.
                    val archiveInfo = packageManager.getPackageArchiveInfo(signedApk.path, archiveFlags)
                        ?: throw IllegalStateException("无法读取 APK 安装包")
                    // The archive must declare the exact package name of the running app.
                    require(archiveInfo.packageName == channel.activity.packageName) { "安装包不属于示例应用" }

                    val currentInfo = packageManager.getPackageInfo(channel.activity.packageName, archiveFlags)
                    val currentSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        currentInfo.signingInfo?.apkContentsSigners
                    } else {
                        @Suppress("DEPRECATION")
                        currentInfo.signatures
                    }
                    // On P and later the archive side prefers its signing certificate history. It
                    // falls back to the contents signers when that history is null, so a
                    // certificate from an earlier key can still match the installed signer.
                    val archiveSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        archiveInfo.signingInfo?.signingCertificateHistory
                            ?: archiveInfo.signingInfo?.apkContentsSigners
                    } else {
                        @Suppress("DEPRECATION")
                        archiveInfo.signatures
                    }
                    // Every signer of the installed app must appear among the archive's signers
                    val signaturesMatch = currentSigners != null &&
                        currentSigners.isNotEmpty() &&
                        archiveSigners != null &&
                        archiveSigners.isNotEmpty() &&
                        currentSigners.all { current -> archiveSigners.any { it == current } }
                    // A null or empty signer list on either side fails this check, as does any
                    // installed signer missing from the archive.
                    require(signaturesMatch) { "安装包签名与当前应用不一致" }

                    // On P and later the long version code is compared; earlier levels widen the
                    // int versionCode.
                    @Suppress("DEPRECATION")
                    val currentVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        currentInfo.longVersionCode
                    } else {
                        currentInfo.versionCode.toLong()
                    }
                    @Suppress("DEPRECATION")
                    val archiveVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        archiveInfo.longVersionCode
                    } else {
                        archiveInfo.versionCode.toLong()
                    }
                    // The archive's version must be strictly higher. For example, installed 42
                    // with archive 42 fails, while 43 passes.
                    require(archiveVersion > currentVersion) { "安装包版本不高于当前版本，请稍后重新检查更新" }
                    // State is stored before either path below, so the later installer or settings
                    // flow can find the result to answer. On success the result is not answered in
                    // this method.
                    channel.pendingResult = result
                    channel.apkFile = signedApk
                    // On O and later, if the app may not request installs, the unknown-sources
                    // settings screen for this package is opened with request code 4810. Otherwise
                    // the installer starts at once. Below O this check is skipped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        !channel.activity.packageManager.canRequestPackageInstalls()
                    ) {
                        val settingsIntent = Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${channel.activity.packageName}")
                        )
                        channel.activity.startActivityForResult(
                            settingsIntent,
                            4810
                        )
                    } else {
                        channel.launchInstaller()
                    }
                } catch (error: Exception) {
                    // Clearing both fields lets the busy check at the top accept a retry.
                    channel.pendingResult = null
                    channel.apkFile = null
                    result.error(
                        "INSTALL_FAILED",
                        error.message ?: "无法启动系统安装器",
                        null
                    )
                }
            }
        }
    }

    /**
     * Work depends on kind. Kind 1 reads dropped-event counts, kind 2 deletes old events, and kind
     * 3 clears dropped counts and stamps the upload time. Any other kind loads transport contexts
     * that have events and reschedules each of them.
     */
    override fun runDatabaseTask(): Any? {
        when (kind) {
            1 -> {
                val channel = target as EventStore
                // An empty holder and a map are handed to RowHandler together with the cursor. The
                // value returned by tryWithCursor is cast to MetricsSnapshot.
                val dropped = BasicChannel()
                dropped.timeWindow = null
                dropped.entries = mutableListOf()
                dropped.state = null
                dropped.namespace = ""
                val logSources = HashMap<Any?, Any?>()
                val database = channel.database()
                // If the query or handler throws, setTransactionSuccessful is skipped.
                // endTransaction then ends the transaction without committing, and the exception
                // reaches the caller.
                database.beginTransaction()
                val snapshot: MetricsSnapshot
                try {
                    val cursor = database.rawQuery(
                        "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                        arrayOf()
                    )
                    snapshot = EventStore.tryWithCursor(cursor, RowHandler(channel, logSources, dropped, 3)) as MetricsSnapshot
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return snapshot
            }
            2 -> {
                val channel = target as EventStore
                val now = channel.clock.now()
                // The cutoff is now minus the configured age. For example, now 1,000,000 with age
                // 600,000 gives 400,000. The Int returned by inTransaction is passed back as the
                // result.
                val cleanup = CleanupTask(channel, now - channel.config.eventCleanupAge)
                return channel.inTransaction(cleanup) as Int
            }
            3 -> {
                val channel = (target as MetricsUploader).store
                val database = channel.database()
                database.beginTransaction()
                try {
                    // The delete and the timestamp update share one transaction, so either both
                    // take effect or neither does.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()

                    // The timestamp is concatenated into the SQL text. It comes from the clock as
                    // a Long, so it contributes only a number.
                    val lastUploadQuery = "UPDATE global_log_event_state SET last_metrics_upload_ms=" +
                        channel.clock.now()
                    database.compileStatement(lastUploadQuery).execute()

                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            else -> {
                val channel = target as ContextScheduler
                val configurations: MutableList<TransportConfig>

                val database = channel.store.database()
                database.beginTransaction()
                try {
                    // The join with events keeps only contexts that have at least one event row,
                    // and distinct removes repeats.
                    val cursor = database.rawQuery(
                        "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                        arrayOf()
                    )
                    // The inner finally closes the cursor even if building a config throws; the
                    // outer finally still ends the transaction.
                    configurations = try {
                        val loaded = mutableListOf<TransportConfig>()

                        while (cursor.moveToNext()) {
                            val builder = TransportConfig.builder()
                            // Columns 1 to 3 are backend_name, priority and extras; column 0 (_id)
                            // is selected but not read.
                            builder.setName(cursor.getString(1))
                            builder.priority = Priorities.fromInt(cursor.getInt(2))

                            // A null extras column stays null; any other value is Base64-decoded
                            // into bytes.
                            builder.extras = cursor.getString(3)?.let {
                                Base64.decode(it, Base64.DEFAULT)
                            }
                            loaded.add(builder.build())
                        }
                        loaded
                    } finally {
                        cursor.close()
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }

                // Scheduling happens only after the transaction has ended, with the same arguments
                // for every config.
                for (configuration in configurations) channel.scheduler.schedule(configuration, 1, false)

                return null
            }
        }
    }

    /**
     * Kind 11 calls a no-argument Constructor. Every other kind allocates an instance of the Class
     * through UnsafeAllocator, which skips constructors, so the new object's fields keep their
     * default values.
     */
    override fun createInstance(): Any? {
        when (kind) {
            11 -> {
                val constructor = target as Constructor<*>
                return try {
                    constructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException("Failed to invoke constructor '${ReflectionHelper.constructorToString(constructor)}' with no args", e)
                } catch (e: InvocationTargetException) {
                    // The wrapped cause is attached instead of the InvocationTargetException, so
                    // the constructor's own exception is what the caller sees.
                    throw RuntimeException("Failed to invoke constructor '${ReflectionHelper.constructorToString(constructor)}' with no args", e.cause)
                } catch (e: IllegalAccessException) {
                    throw RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.12.0). " +
                        "Certain ReflectionAccessFilter features require Java >= 9 to work correctly. " +
                        "If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e)
                }
            }
            else -> {
                val rawType = target as Class<*>
                return try {
                    UnsafeAllocator.INSTANCE.newInstance(rawType)
                } catch (exception: Throwable) {
                    // Gson 2.12.0's allocator refuses an interface or abstract class with an AssertionError.
                    throw RuntimeException(
                        "Unable to create instance of $rawType. Registering an InstanceCreator or a" +
                            " TypeAdapter for this type, or adding a no-args constructor may fix this" +
                            " problem.",
                        exception
                    )
                }
            }
        }
    }

    /**
     * The payload is POSTed as gzip-compressed JSON, and the outcome is mapped to a
     * BackendResponse. 200 carries the parsed wait time, a 301, 302 or 307 carries the Location
     * URL, and other codes carry only the status.
     */
    @Throws(IOException::class)
    fun sendRequest(request: RequestParts): BackendResponse {
        val backend = target as CctBackend
        val url = request.url

        val requestTag = Logging.getTag("CctTransportBackend")
        if (Log.isLoggable(requestTag, Log.INFO)) {
            Log.i(requestTag, String.format("Making request to: %s", url))
        }

        // The connect timeout is fixed at 30 seconds, and the read timeout comes from the backend.
        // Redirects are not followed automatically; they are returned to the caller below.
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = backend.readTimeout
        connection.doOutput = true
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/3.1.8 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")

        // The API key header is sent only when the request has a key.
        val apiKey = request.apiKey
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }

        // Only failures while opening and writing the request body are turned into 500/400 responses
        try {
            // Closing the gzip stream writes the gzip trailer before the connection's output is
            // closed.
            connection.outputStream.use { output ->
                GZIPOutputStream(output).use { gzipOutput ->
                    val encoder = backend.encoder
                    val payload = request.payload
                    val writer = BufferedWriter(OutputStreamWriter(gzipOutput))
                    val encoderConfig = encoder.config
                    val context = JsonWriterContext(
                        writer,
                        encoderConfig.objectEncoders,
                        encoderConfig.valueEncoders,
                        encoderConfig.fallbackEncoder,
                        encoderConfig.ignoreNulls
                    )
                    context.add(payload)
                    context.finish()
                    // The writer is flushed so buffered characters reach the gzip stream before it
                    // is closed.
                    context.writer.flush()
                }
            }
        } catch (e: ConnectException) {
            // ConnectException and UnknownHostException are subclasses of IOException. They must
            // be caught before the generic IOException, or they would be reported as 400 instead
            // of 500.
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: EncodingFailure) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        } catch (e: IOException) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        }

        // Reading responseCode waits for the server's reply. An IOException here is not caught and
        // propagates to the caller, as the Throws annotation declares.
        val responseCode = connection.responseCode

        val statusTag = Logging.getTag("CctTransportBackend")
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }

        Logging.d(
            "CctTransportBackend",
            "Content-Type: %s",
            connection.getHeaderField("Content-Type")
        )
        Logging.d(
            "CctTransportBackend",
            "Content-Encoding: %s",
            connection.getHeaderField("Content-Encoding")
        )

        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val redirectUrl = URL(connection.getHeaderField("Location"))
            return BackendResponse(responseCode, redirectUrl, 0L)
        }

        // Any other non-200 status returns with no redirect and a wait of 0.
        if (responseCode != 200) return BackendResponse(responseCode, null, 0L)

        return connection.inputStream.use { responseStream ->
            val body = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                GZIPInputStream(responseStream)
            } else {
                responseStream
            }
            // Only nextRequestWaitMillis is taken from the parsed body.
            body.use { finalStream ->
                val nextRequestWaitMillis = ResponseParser.parse(
                    BufferedReader(InputStreamReader(finalStream))
                ).nextRequestWaitMillis
                BackendResponse(responseCode, null, nextRequestWaitMillis)
            }
        }
    }

    /**
     * The purchase JSON and product list are repackaged as UserChoiceDetails and sent once on the
     * named channel, using the callback API's codec. The reply goes to a ReplyHandler built with
     * the same channel name.
     */
    fun sendPurchases(details: ChoiceDetails) {
        val channel = target as BillingCallbackApi
        val subscriptionStatus = details.json
        // optString returns an empty string for a missing key. takeIf turns that into null for the
        // original transaction ID, while the token stays an empty string.
        val underlyingId = subscriptionStatus.optString("originalExternalTransactionId")
            .takeIf { it.isNotEmpty() }
        val token = subscriptionStatus.optString("externalTransactionToken")
        val products = details.products
        // Only "subs" maps to SUBS; "inapp" and any unknown type map to INAPP.
        val nativeProducts = products.map { product ->
            UserChoiceProduct(
                product.id,
                product.offerToken,
                when (product.type) {
                    "inapp" -> ProductType.INAPP
                    "subs" -> ProductType.SUBS
                    else -> ProductType.INAPP
                }
            )
        }
        val args = UserChoiceDetails(underlyingId, token, nativeProducts)
        val callback = ResultAdapter(5, SimpleCallback(7))
        val channelName = "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling"
        BasicChannel(
            channel.messenger,
            channelName,
            BillingCallbackApi.codecLazy.get(),
            null
        ).send(listOf(args), ReplyHandler(callback, channelName, 2))
    }

    /**
     * The target is another MultiTaskHandler whose own target is the KeyEventCallback to complete.
     * A null reply completes it with false.
     */
    override fun onKeyEventHandled(o: Any?) {
        val state = target as MultiTaskHandler
        var handled = false
        if (o != null) {
            try {
                // getBoolean throws JSONException when "handled" is absent or not a boolean. That
                // is logged, and handled stays false.
                handled = (o as JSONObject).getBoolean("handled")
            } catch (exception: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $exception")
            }
        }
        (state.target as KeyEventCallback).complete(handled)
    }
}
