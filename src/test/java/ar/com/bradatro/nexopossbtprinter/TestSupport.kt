/*
 * Helpers shared by the Robolectric tests build Bluetooth devices and the broadcasts that report
 * them, and deliver those broadcasts synchronously. They also find MainActivity's views by their
 * place in its layout, write small PDFs with PDFBox, and clear state that outlives a test. Tests
 * call resetApp first whenever they read the repository or the bytes the socket received.
 */
package ar.com.bradatro.nexopossbtprinter

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import ar.com.bradatro.nexopossbtprinter.data.PrinterRepository
import ar.com.bradatro.nexopossbtprinter.print.BluetoothPrinterManager
import ar.com.bradatro.nexopossbtprinter.stubs.ShadowPrinterSocket

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

import java.io.File

/** Clears the app's singletons and the printer stand-in, which outlive a Robolectric test. */
fun resetApp() {
    for (c in listOf(BluetoothPrinterManager::class.java, PrinterRepository::class.java)) {
        // Reflection sets each class's static field named instance to null, so the next
        // getInstance builds a fresh object.
        c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    ShadowPrinterSocket.reset()
}

fun device(address: String, name: String?): BluetoothDevice =
    ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

fun broadcast(intent: Intent) {
    RuntimeEnvironment.getApplication().sendBroadcast(intent)
    // Idling the main looper runs every receiver the broadcast reached before the helper returns,
    // so assertions see their effect.
    shadowOf(Looper.getMainLooper()).idle()
}

fun found(device: BluetoothDevice): Intent =
    Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)

/** The status line and the device list that MainActivity lays out. */
fun screenViews(activity: Activity): Pair<TextView, ListView> {
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    // This relies on MainActivity's layout: one LinearLayout as the content view, with the status
    // at index 0 and the list at index 1.
    return root.getChildAt(0) as TextView to root.getChildAt(1) as ListView
}

/**
 * A PDF of pages 200 points wide and of the given heights, each with a black bar over rows 10 to
 * 29 and columns 10 to 189.
 */
fun pdf(vararg heights: Int): File {
    val file = File.createTempFile("receipt", ".pdf").apply { deleteOnExit() }
    PDDocument().use { doc ->
        for (h in heights) {
            val page = PDPage(PDRectangle(200f, h.toFloat()))
            doc.addPage(page)
            // PDF y runs up from the page's bottom, so a 20-point rect starting at h - 30 spans 10
            // to 30 points from the top; at one pixel per point that is rows 10 to 29.
            PDPageContentStream(doc, page).use { it.addRect(10f, h - 30f, 180f, 20f); it.fill() }
        }
        doc.save(file)
    }
    return file
}
