package ar.com.bradatro.nexopossbtprinter.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object PdfRendererHelper {
    private val tag = "PdfRendererHelper"

    /**
     * Renders each page of the PDF referenced by [uri] to a [Bitmap].
     * The caller must ensure the [context] can read the provided [uri] (content://, file://, etc.).
     */
    fun renderPdfToBitmap(context: Context, uri: Uri): List<Bitmap> {
        val bitmaps = mutableListOf<Bitmap>()
        var pfd: ParcelFileDescriptor? = null
        try {
            // An unreadable uri yields an empty list; a failure midway returns the pages rendered
            // so far.
            val inputStream: InputStream = context.contentResolver.openInputStream(uri) ?: return emptyList()
            // Copy to a temp file because PdfRenderer requires a seekable FileDescriptor
            val temp = File.createTempFile("print_pdf", ".pdf", context.cacheDir)
            FileOutputStream(temp).use { out ->
                inputStream.use { it.copyTo(out) }
            }
            pfd = ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY)
            val renderer = PdfRenderer(pfd)
            for (i in 0 until renderer.pageCount) {
                val page = renderer.openPage(i)
                val w = page.width
                val h = page.height
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmaps.add(bmp)
                page.close()
            }
            renderer.close()
            temp.delete()
        } catch (e: Exception) {
            Log.e(tag, "Error rendering PDF", e)
        } finally {
            // Closed in finally so the descriptor is released even when rendering fails.
            try { pfd?.close() } catch (_: Exception) {}
        }
        return bitmaps
    }
}
