// Stand-in for pdfium behind android.graphics.pdf, which Robolectric lacks: a shadow of the hidden
// android.graphics.pdf.PdfProcessor that takes each page's size from its /MediaBox and paints the
// requested area a plain colour.
package pdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileInputStream
import java.io.IOException

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class ShadowPdfProcessor {
    private var pages = emptyList<IntArray>()

    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        val box = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""")
        pages = box.findAll(text).map { m ->
            val (x0, y0, x1, y1) = m.destructured.toList().map { it.toDouble() }
            intArrayOf((x1 - x0).toInt(), (y1 - y0).toInt())
        }.toList()
        if (!text.startsWith("%PDF-") || pages.isEmpty()) throw IOException("file not in PDF format or corrupted")
    }

    @Implementation fun getNumPages() = pages.size
    @Implementation fun getPageWidth(page: Int) = pages[page][0]
    @Implementation fun getPageHeight(page: Int) = pages[page][1]

    @Implementation
    fun renderPage(page: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, forms: Boolean) {
        // This stub fills the whole bitmap with light grey and ignores clip, transform and params,
        // whereas pdfium draws the page's content into the clipped, transformed area.
        bitmap.eraseColor(Color.LTGRAY)
    }

    @Implementation fun retainPage(page: Int) {}
    @Implementation fun releasePage(page: Int) {}
    @Implementation fun ensurePdfDestroyed() {}
}
