// Stand-in for androidx.core's FileProvider, which is not on Maven Central: content URIs,
// content://AUTHORITY/files/PATH, for files under the app's files folder.
package androidx.core.content

import android.content.Context
import android.net.Uri
import java.io.File

class FileProvider {
    companion object {
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val relative = file.canonicalFile.relativeTo(context.filesDir.canonicalFile).path
            require(!relative.startsWith("..")) { "$file is not under the files folder" }
            return Uri.Builder().scheme("content").authority(authority).path("files/$relative").build()
        }
    }
}
