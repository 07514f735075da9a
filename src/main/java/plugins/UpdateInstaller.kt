/*
 * Starts the system installer for apkFile through a FileProvider URI and answers pendingResult
 * once, when a matching activity result arrives. launchInstaller and onActivityResult need both
 * fields set first. onActivityResult clears both fields when it answers.
 */
package plugins

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import results.ChannelResult
import java.io.File

// Installs a downloaded update; the host's activity hands its onActivityResult calls here.
class UpdateInstaller(@JvmField val activity: Activity) {
    /**
     * The call awaiting an answer; null means onActivityResult ignores every result.
     */
    @JvmField var pendingResult: ChannelResult? = null
    @JvmField var apkFile: File? = null

    fun launchInstaller() {
        // The authority is the package name plus .fileprovider, so a provider with that authority
        // must exist; a null apkFile throws here.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", apkFile!!)
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(Intent.EXTRA_RETURN_RESULT, true)
        // EXTRA_RETURN_RESULT makes the installer return a result code, which comes back to
        // onActivityResult under INSTALL_REQUEST.
        activity.startActivityForResult(intent, INSTALL_REQUEST)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int) {
        // With no pending call the result is dropped, so a late second result does nothing.
        val result = pendingResult ?: return
        // null answers success; a message answers INSTALL_FAILED.
        val failure = when (requestCode) {
            // For 4810: if the package manager now allows installs from unknown sources, the
            // installer launches and the call stays pending; otherwise the call fails with a
            // message.
            4810 -> if (activity.packageManager.canRequestPackageInstalls()) return launchInstaller() else "未允许安装未知来源应用"
            // Any code other than RESULT_OK, cancel included, fails the call.
            INSTALL_REQUEST -> if (resultCode == Activity.RESULT_OK) null else "安装未完成"
            else -> return
        }
        // Cleared before answering, so the same call is never answered twice.
        pendingResult = null
        apkFile = null
        if (failure == null) result.success(null) else result.error("INSTALL_FAILED", failure, null)
    }

    companion object {
        const val INSTALL_REQUEST = 4811
    }
}
