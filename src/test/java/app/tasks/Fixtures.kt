/*
 * Gives tests a ChannelResult that records successes and errors as text, plus builders for method
 * calls and a small two-page PDF. A tile helper waits until rendering has replied, and PNG size
 * and SHA-256 helpers check outputs. UpdateFixture prepares an installed package and a newer
 * archive for update install calls.
 */
package app.tasks

import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import core.TileRenderPlugin
import messaging.MethodInvocation
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import plugins.UpdateInstaller
import results.ChannelResult
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest

// What the tests and the start example share: a reply that records what it is given, and the
// inputs they make.
class Reply : ChannelResult {
    val got = mutableListOf<Any?>()
    override fun success(value: Any?) { got += value }
    /**
     * An error is recorded as one "code: message" string, so tests compare it as plain text.
     */
    override fun error(code: String, message: String?, details: Any?) { got += "$code: $message" }
    override fun notImplemented() { got += "notImplemented" }
}

/**
 * Arguments become a map; a repeated key keeps its last value.
 */
fun call(method: String, vararg args: Pair<String, Any?>) = MethodInvocation(method, mapOf(*args))

fun twoPagePdf(dir: File) = File(dir, "two.pdf").apply {
    // Two page objects with media boxes 612 by 792 and 300 by 400.
    writeText("%PDF-1.4\n1 0 obj <</Type /Page /MediaBox [0 0 612 792]>> endobj\n2 0 obj <</Type /Page /MediaBox [0 0 300 400]>> endobj\n%%EOF\n")
}

fun tile(handler: MultiTaskHandler, path: String, page: Int, vararg extra: Pair<String, Any?>) = Reply().also {
    // The area is fixed at left 10, top 20, 100 by 50, and extra can add or override arguments
    // such as scale. Waiting on an empty task afterwards makes sure earlier work on the
    // single-thread executor has finished.
    handler.onMethodCall(call("renderTile", "path" to path, "page" to page, "left" to 10, "top" to 20, "width" to 100, "height" to 50, *extra), it)
    (handler.target as TileRenderPlugin).executor.submit {}.get()
    // Runs the reply posted to the paused main looper, so got is filled when tile returns.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * PNG width and height are big-endian ints at bytes 16 and 20, inside the IHDR chunk.
 */
fun pngSize(png: Any?) = ByteBuffer.wrap(png as ByteArray, 16, 8).let { it.int to it.int }

/**
 * Lowercase hex digest, two digits per byte.
 */
fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

// An update in files/app_updates of the same package and signer, one version above the app's.
class UpdateFixture(installsAllowed: Boolean) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val installer = UpdateInstaller(activity)
    val apk = File(activity.filesDir, "app_updates/update.apk").canonicalFile
    private val packages = shadowOf(activity.packageManager)

    init {
        apk.parentFile!!.mkdirs()
        apk.writeText("update")
        packages.setCanRequestPackageInstalls(installsAllowed)
        // The installed app is version 1, signed by aa.
        packages.getInternalMutablePackageInfo(activity.packageName).apply { longVersionCode = 1; signingInfo = signedBy("aa") }
        // The archive at apk is the same package at version 2 with the same signer; archive can
        // replace these values.
        archive(activity.packageName, 2, "aa")
    }

    fun archive(name: String, version: Long, signer: String) = packages.setPackageArchiveInfo(apk.path, PackageInfo().apply {
        packageName = name
        longVersionCode = version
        signingInfo = signedBy(signer)
    })

    private fun signedBy(signer: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer))) }

    /**
     * The defaults give the fixture's own path and its matching hash.
     */
    fun install(path: String = apk.path, sha: String = sha256(apk)) =
        Reply().also { MultiTaskHandler(0, installer).onMethodCall(call("installUpdate", "path" to path, "sha256" to sha), it) }
}
