package core

import android.content.Context
import android.graphics.pdf.PdfRenderer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Renders PDF tiles for Dart; the documents it opens stay open, by path, until closed.
class TileRenderPlugin(@JvmField val context: Context) {
    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField val documents = HashMap<String, PdfRenderer>()
}
