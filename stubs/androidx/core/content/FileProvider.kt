// Stand-in for androidx.core's FileProvider: content URIs for files under the app's files folder,
// content://AUTHORITY/files/RELATIVE_PATH, opened read-only.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class FileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.filesDir, uri.path!!.removePrefix("/files/")), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "application/octet-stream"
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val root = context.filesDir.canonicalFile
            val relative = file.canonicalFile.relativeTo(root).path
            require(!relative.startsWith("..")) { "$file is not under $root" }
            return Uri.Builder().scheme("content").authority(authority).path("files/$relative").build()
        }
    }
}
