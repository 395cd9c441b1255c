/*
 * Runs the whole print path on a PDF named by the pdf system property and reports the outcome
 * rather than asserting it: the job's final state, any error text, and how many bytes
 * ShadowPrinterSocket captured. Both Bluetooth permissions are granted before the screen opens, so
 * its scan runs at once. The printer is saved by tapping the first row, and PrintSpooler then
 * discovers it from the repository.
 */
package ar.com.bradatro.nexopossbtprinter

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.print.PrintJobInfo

import ar.com.bradatro.nexopossbtprinter.print.PrintBluetoothServiceImpl
import ar.com.bradatro.nexopossbtprinter.stubs.PrintSpooler
import ar.com.bradatro.nexopossbtprinter.stubs.ShadowPrinterSocket

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File

/**
 * The app's print path, with the stand-ins in stubs/ playing the phone's part:
 * `mvn -q test -Dtest=PrintExample -Dpdf=receipt.pdf`. A paired printer is saved from the app's
 * screen as a user would, then the PDF is printed to it through the print spooler stand-in. What
 * happened is printed and written to target/print-example.txt.
 */
@RunWith(RobolectricTestRunner::class)
class PrintExample {

    @Test
    fun print() {
        // Without -Dpdf, the run stops at once with the hint as its error.
        val pdf = File(System.getProperty("pdf") ?: error("Name a PDF: -Dpdf=receipt.pdf"))
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device("00:11:22:33:44:55", "Impresora 58mm")))
        val screen = Robolectric.setupActivity(MainActivity::class.java)
        val list = screenViews(screen).second
        list.performItemClick(list, 0, 0)

        val spooler = PrintSpooler(Robolectric.setupService(PrintBluetoothServiceImpl::class.java))
        spooler.discover()
        val report = StringBuilder()
        for (printer in spooler.printers.values) report.append("Printer discovered: ${printer.name} (${printer.id.localId})\n")
        // The job goes to the first printer the service published, because spooler.printers keeps
        // the order of publication.
        val job = spooler.queue(pdf, spooler.printers.keys.first())
        val state = spooler.await(job)
        report.append("Job ${PrintJobInfo.stateToString(state)}")
        // The error is null when the service set none, and then nothing is appended after the
        // state.
        spooler.error(job)?.let { report.append(": $it") }
        report.append("\nPrinter received ${ShadowPrinterSocket.received().size} bytes\n")
        print(report)
        File("target/print-example.txt").writeText(report.toString())
    }
}
