/*
 * Checks PdfRendererHelper.renderPdfToBitmap on the two-page PDF from pdf(300, 400). It must give
 * one bitmap per page at the page's size in points, and an empty list, not an exception, for a
 * content URI that nothing serves.
 */
package ar.com.bradatro.nexopossbtprinter.print

import android.graphics.Color
import android.net.Uri

import ar.com.bradatro.nexopossbtprinter.pdf

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PdfRendererHelperTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun rendersEachPageAtItsSizeAndNothingForAnUnreadableUri() {
        val pages = PdfRendererHelper.renderPdfToBitmap(app, Uri.fromFile(pdf(300, 400)))
        assertEquals(listOf(200 to 300, 200 to 400), pages.map { it.width to it.height })
        // Row 20 lies inside the bar drawn over rows 10 to 29, and row 50 lies below it.
        assertEquals(listOf(Color.BLACK, Color.WHITE), listOf(20, 50).map { pages[1].getPixel(100, it) })
        assertTrue(PdfRendererHelper.renderPdfToBitmap(app, Uri.parse("content://missing/receipt.pdf")).isEmpty())
    }
}
