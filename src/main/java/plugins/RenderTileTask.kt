/*
 * Looks up or opens the renderer for path, then draws the requested page area into a white bitmap
 * sized by scale. It PNG-encodes the bitmap and posts either the bytes or a render_failed error
 * through a main-looper handler. Opened renderers stay in the plugin's map for later tiles of the
 * same path.
 */
package plugins

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import core.TileRenderPlugin
import results.ChannelResult
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt

// Renders the area (left, top, width, height) of a page, in page units, at scale and replies
// its PNG bytes on the main thread.
class RenderTileTask(
    private val plugin: TileRenderPlugin,
    private val path: String,
    private val page: Int,
    private val left: Double,
    private val top: Double,
    private val width: Double,
    private val height: Double,
    private val scale: Double,
    private val result: ChannelResult
) : Runnable {
    override fun run() {
        val main = Handler(Looper.getMainLooper())
        try {
            // getOrPut keeps one renderer per path; if opening throws, nothing is stored and the
            // next call tries again.
            val renderer = plugin.documents.getOrPut(path) {
                PdfRenderer(ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY))
            }
            // Pixel size is the area times scale, rounded: 100 by 50 at scale 2 gives 200 by 100.
            // A size that rounds to 0 makes createBitmap throw, which ends in an error reply.
            val bitmap = Bitmap.createBitmap((width * scale).roundToInt(), (height * scale).roundToInt(), Bitmap.Config.ARGB_8888)
            // Rendering leaves unpainted areas transparent, so the white fill gives the PNG an
            // opaque background.
            bitmap.eraseColor(Color.WHITE)
            // use closes the page even when rendering fails; PdfRenderer allows only one open page
            // at a time. A page index out of range throws here.
            renderer.openPage(page).use {
                val matrix = Matrix()
                // Translate first, then scale: page point (x, y) lands at ((x - left) * scale, (y
                // - top) * scale), so left 10, top 20 maps to pixel 0,0.
                matrix.setTranslate(-left.toFloat(), -top.toFloat())
                matrix.postScale(scale.toFloat(), scale.toFloat())
                it.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
            val png = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
            main.post { result.success(png.toByteArray()) }
        } catch (e: Exception) {
            // Any failure, such as a missing file or bad page, becomes a single error reply
            // carrying the exception's text.
            main.post { result.error("render_failed", e.toString(), null) }
        }
    }
}
