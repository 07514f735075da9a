package plugins

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import results.ChannelResult
import java.io.File

// Installs a downloaded update; the host's activity hands its onActivityResult calls here.
class UpdateInstaller(@JvmField val activity: Activity) {
    @JvmField var pendingResult: ChannelResult? = null
    @JvmField var apkFile: File? = null

    fun launchInstaller() {
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", apkFile!!)
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(Intent.EXTRA_RETURN_RESULT, true)
        activity.startActivityForResult(intent, INSTALL_REQUEST)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int) {
        val result = pendingResult ?: return
        if (requestCode == 4810 && activity.packageManager.canRequestPackageInstalls()) {
            launchInstaller()
            return
        }
        if (requestCode != 4810 && requestCode != INSTALL_REQUEST) return
        pendingResult = null
        apkFile = null
        when {
            requestCode == 4810 -> result.error("INSTALL_FAILED", "未允许安装未知来源应用", null)
            resultCode == Activity.RESULT_OK -> result.success(null)
            else -> result.error("INSTALL_FAILED", "安装未完成", null)
        }
    }

    companion object {
        const val INSTALL_REQUEST = 4811
    }
}
