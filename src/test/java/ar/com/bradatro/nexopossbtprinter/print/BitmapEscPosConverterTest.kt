package ar.com.bradatro.nexopossbtprinter.print

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BitmapEscPosConverterTest {

    @Test
    fun lineFeedThenPngOfTheBitmapThenCut() {
        val pixels = intArrayOf(Color.BLACK, Color.WHITE, Color.RED, Color.WHITE, Color.BLACK, Color.BLUE)
        val bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, 3, 0, 0, 3, 2)

        val out = BitmapEscPosConverter.bitmapToEscPos(bitmap)
        assertEquals(0x0A.toByte(), out[0])
        assertArrayEquals(byteArrayOf(0x1D, 0x56, 0x41, 0x00), out.copyOfRange(out.size - 4, out.size))
        val png = BitmapFactory.decodeByteArray(out, 1, out.size - 5)
        val decoded = IntArray(6).also { png.getPixels(it, 0, 3, 0, 0, 3, 2) }
        assertArrayEquals(pixels, decoded)
    }
}
