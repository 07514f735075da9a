/*
 * Drives MultiTaskHandler through onMethodCall as a host channel would, and checks what each Reply
 * collects, in order. Handler type 5 serves renderTile and close through a TileRenderPlugin over a
 * generated two-page PDF, and also answers availableMemory. installUpdate goes through
 * UpdateFixture instead, whose reply stays open until its installer is given onActivityResult.
 */
package app.tasks

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import core.TileRenderPlugin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MethodCallTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own plugin, handler and
     * freshly written PDF.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    private val plugin = TileRenderPlugin(context)
    private val handler = MultiTaskHandler(5, plugin)
    private val pdf = twoPagePdf(context.filesDir).path

    @Test
    fun renderTileRepliesPngOfTheScaledArea() {
        // Page 1 at scale 2 must answer with exactly one PNG of 200 by 100; page 0 at scale 1
        // gives 100 by 50 further down.
        assertEquals(200 to 100, pngSize(tile(handler, pdf, 1, "scale" to 2).got.single()))
    }

    @Test
    fun renderTileErrors() {
        assertEquals(listOf("bad_args: renderTile 参数不完整"), tile(handler, pdf, 1).got)
        // Page 5 of a two-page file and a missing file both answer render_failed. The final render
        // shows that the handler still works after these failures.
        val badPage = tile(handler, pdf, 5, "scale" to 1).got.single() as String
        val noFile = tile(handler, File(context.filesDir, "none.pdf").path, 0, "scale" to 1).got.single() as String
        assert(badPage.startsWith("render_failed") && noFile.startsWith("render_failed"))
        assertEquals(100 to 50, pngSize(tile(handler, pdf, 0, "scale" to 1).got.single()))
    }

    @Test
    fun closeAnswersAtOnceAndClosesDocuments() {
        tile(handler, pdf, 0, "scale" to 1)
        val reply = Reply()
        handler.onMethodCall(call("close"), reply)
        // close answers null at once while the closing runs on the plugin's executor. Calling
        // get() on an empty task queued after it waits for that work before documents is counted.
        assertEquals(listOf(null), reply.got)
        plugin.executor.submit {}.get()
        assertEquals(0, plugin.documents.size)
        // A render after close reopens the document, and it is keyed by its path.
        assertEquals(100 to 50, pngSize(tile(handler, pdf, 0, "scale" to 1).got.single()))
        assertEquals(setOf(pdf), plugin.documents.keys)
    }

    @Test
    fun availableMemoryIsAboveThresholdOnly() {
        val memory = shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        val reply = Reply()
        for (avail in listOf(800L, 100L)) {
            memory.setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = avail shl 20; threshold = 200L shl 20 })
            handler.onMethodCall(call("availableMemory"), reply)
        }
        handler.onMethodCall(call("other"), reply)
        // 800 MB free against a 200 MB threshold answers 600 MB in bytes (600 shl 20). 100 MB,
        // below the threshold, answers 0, and any other method answers notImplemented.
        assertEquals(listOf(600L shl 20, 0L, "notImplemented"), reply.got)
    }

    @Test
    fun installUpdateStartsInstallerAndAnswersWhenItReturns() {
        val update = UpdateFixture(installsAllowed = true)
        val reply = update.install()
        val started = shadowOf(update.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.intent.action)
        // Nothing is answered while the installer is open; the reply only comes with the result
        // for the same request code.
        assertEquals(emptyList<Any?>(), reply.got)
        update.installer.onActivityResult(started.requestCode, Activity.RESULT_OK)
        assertEquals(listOf(null), reply.got)
    }

    @Test
    fun installUpdateAsksForUnknownSourcesFirst() {
        val update = UpdateFixture(installsAllowed = false)
        val reply = update.install()
        val settings = shadowOf(update.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to 4810, settings.intent.action to settings.requestCode)
        // A second install made while the settings screen is pending is refused at once with
        // INSTALL_BUSY. The first reply stays open until request 4810 returns.
        assertEquals(listOf("INSTALL_BUSY: 系统安装正在进行中"), update.install().got)
        update.installer.onActivityResult(4810, Activity.RESULT_CANCELED)
        assertEquals(listOf("INSTALL_FAILED: 未允许安装未知来源应用"), reply.got)
    }

    @Test
    fun installUpdateRefusals() {
        val update = UpdateFixture(installsAllowed = true)
        val outside = File(update.activity.filesDir, "app_updates_old.apk").apply { writeText("update") }
        val refusals = listOf(
            { update.install(path = outside.path) } to "安装包路径无效",
            { update.install(sha = "0".repeat(64)) } to "安装包校验失败，请重新下载",
            { update.archive("other.app", 2, "aa"); update.install() } to "安装包不属于示例应用",
            { update.archive(update.activity.packageName, 2, "bb"); update.install() } to "安装包签名与当前应用不一致",
            { update.archive(update.activity.packageName, 1, "aa"); update.install() } to "安装包版本不高于当前版本，请稍后重新检查更新"
        )
        // Each case shares one fixture; the archive calls replace its package details before
        // installing, and every refusal answers INSTALL_FAILED with its own message.
        for ((install, message) in refusals) assertEquals(listOf("INSTALL_FAILED: $message"), install().got)
    }
}
