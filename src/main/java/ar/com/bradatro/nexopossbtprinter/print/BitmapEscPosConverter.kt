package ar.com.bradatro.nexopossbtprinter.print

import android.graphics.Bitmap
import android.graphics.Color

import java.io.ByteArrayOutputStream

object BitmapEscPosConverter {
    fun bitmapToEscPos(bitmap: Bitmap): ByteArray {
        val bos = ByteArrayOutputStream()
        // GS v 0 - Raster bit image: xL xH bytes a row, yL yH rows, one bit a dot (MSB leftmost)
        val widthBytes = (bitmap.width + 7) / 8
        val h = bitmap.height
        bos.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00, (widthBytes % 256).toByte(), (widthBytes / 256).toByte(), (h % 256).toByte(), (h / 256).toByte()))
        for (y in 0 until h) {
            for (x in 0 until widthBytes * 8 step 8) {
                var b = 0
                for (bit in 0 until 8) {
                    val pixel = if (x + bit < bitmap.width) bitmap.getPixel(x + bit, y) else Color.WHITE
                    // Opaque dark pixels become black dots; transparent ones stay blank paper.
                    val gray = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3
                    if (Color.alpha(pixel) >= 128 && gray < 128) b = b or (128 shr bit)
                }
                bos.write(b)
            }
        }
        val imageBytes = bos.toByteArray()
        val feed = byteArrayOf(0x0A)
        // GS V A 0 - Cut paper
        val cut = byteArrayOf(0x1D, 0x56, 0x41, 0x00)
        // Output order is one line feed, the image bytes, then the cut command.
        return feed + imageBytes + cut
    }
}
