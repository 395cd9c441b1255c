/*
 * Checks the exact bytes that BitmapEscPosConverter.bitmapToEscPos produces for a 3×2 bitmap.
 */
package ar.com.bradatro.nexopossbtprinter.print

import android.graphics.Bitmap
import android.graphics.Color

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BitmapEscPosConverterTest {

    @Test
    fun lineFeedThenRasterBitImageOfTheBitmapThenCut() {
        val pixels = intArrayOf(Color.BLACK, Color.WHITE, Color.TRANSPARENT, Color.WHITE, Color.DKGRAY, Color.LTGRAY)
        val bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, 3, 0, 0, 3, 2)

        val out = BitmapEscPosConverter.bitmapToEscPos(bitmap)
        // After GS v 0 with mode 0, the sizes 1, 0, 2, 0 mean one byte per row and two rows.
        // BLACK, WHITE, TRANSPARENT pack to 0x80, and WHITE, DKGRAY, LTGRAY pack to 0x40, so
        // transparent and light gray print white while dark gray prints black.
        val raster = byteArrayOf(0x1D, 0x76, 0x30, 0x00, 1, 0, 2, 0, 0x80.toByte(), 0x40)
        assertArrayEquals(byteArrayOf(0x0A) + raster + byteArrayOf(0x1D, 0x56, 0x41, 0x00), out)
    }
}
