package ar.com.bradatro.nexopossbtprinter.print

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

object BitmapEscPosConverter {
    fun bitmapToEscPos(bitmap: Bitmap): ByteArray {
        val bos = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
        val imageBytes = bos.toByteArray()
        val feed = byteArrayOf(0x0A)
        // GS V A 0 - Cut paper
        val cut = byteArrayOf(0x1D.toByte(), 0x56.toByte(), 0x41.toByte(), 0x00)
        // Output order is one line feed, the image bytes, then the cut command.
        return feed + imageBytes + cut
    }
}
