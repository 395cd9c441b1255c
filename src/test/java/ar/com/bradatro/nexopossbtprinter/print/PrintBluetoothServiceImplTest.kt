/*
 * Runs PrintBluetoothServiceImpl against PrintSpooler with one printer saved and BLUETOOTH_CONNECT
 * granted, so every test starts with that printer already discovered. It checks what the service
 * publishes for a saved printer, the exact ESC/POS bytes a two-page job sends through
 * ShadowPrinterSocket, and how jobs fail or are cancelled. Connection and send attempts are
 * counted from lines logged under the BTPrintService tag.
 */
package ar.com.bradatro.nexopossbtprinter.print

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.print.PrintAttributes
import android.print.PrintJobInfo
import android.print.PrinterId

import ar.com.bradatro.nexopossbtprinter.data.Printer
import ar.com.bradatro.nexopossbtprinter.data.PrinterRepository
import ar.com.bradatro.nexopossbtprinter.pdf
import ar.com.bradatro.nexopossbtprinter.resetApp
import ar.com.bradatro.nexopossbtprinter.stubs.PrintSpooler
import ar.com.bradatro.nexopossbtprinter.stubs.ShadowPrinterSocket

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import java.io.File

@RunWith(RobolectricTestRunner::class)
class PrintBluetoothServiceImplTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var spooler: PrintSpooler
    private lateinit var printerId: PrinterId

    @Before
    fun setUp() {
        resetApp()
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        PrinterRepository.getInstance(app).add(Printer("Caja", "00:11:22:33:44:55"))
        spooler = PrintSpooler(Robolectric.setupService(PrintBluetoothServiceImpl::class.java))
        spooler.discover()
        printerId = spooler.printers.keys.single()
    }

    private fun logged(prefix: String) = ShadowLog.getLogsForTag("BTPrintService").count { it.msg.startsWith(prefix) }

    @Test
    fun discoveryAndTrackingPublishSavedPrinterAsReceiptPrinter() {
        val info = spooler.printers.getValue(printerId)
        // The local id is the address with each colon replaced by an underscore.
        assertEquals("Caja" to "00_11_22_33_44_55", info.name to printerId.localId)
        val caps = info.capabilities!!
        assertEquals(listOf("ISO_A4", "Receipt 58mm"), caps.mediaSizes.map { it.id })
        assertEquals("Receipt 58mm", caps.defaults.mediaSize!!.id)
        assertEquals(203, caps.resolutions.single().horizontalDpi)
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, caps.colorModes)

        PrinterRepository.getInstance(app).add(Printer("Mostrador", "00:11:22:33:44:55"))
        // Tracking publishes the printer again under the name now saved for its address.
        spooler.track(printerId)
        assertEquals("Mostrador", spooler.printers.getValue(printerId).name)
    }

    /** Asserts [bytes] at [at] in what the printer got, and returns the index after them. */
    private fun ByteArray.expect(at: Int, vararg bytes: Int): Int {
        assertEquals(bytes.map { it.toByte() }, copyOfRange(at, at + bytes.size).toList())
        return at + bytes.size
    }

    @Test
    fun jobSendsEachPageTrimmedAsBitImageStripsThenCuts() {
        val job = spooler.queue(pdf(400, 400), printerId)
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.await(job))

        val got = ShadowPrinterSocket.received()
        // ESC @ initialises the printer and ESC 3 sets the line spacing, once, ahead of the first
        // page.
        var i = got.expect(0, 0x1B, 0x40, 0x1B, 0x33, 0x18)
        // The bar ends on row 29, so each page keeps 49 rows: 7 strips, the bar in the 2nd to 4th.
        val underBar = listOf(0x00, 0x3F, 0xFF, 0xFC, 0x00, 0x00, 0x00)
        repeat(2) {
            for (column in underBar) {
                // ESC * mode 0 with nL 200 and nH 0 is an 8-dot strip of 200 columns, one byte per
                // column, with bit 7 as the strip's top row.
                i = got.expect(i, 0x1B, 0x2A, 0, 200, 0)
                // Column 0 is left of the bar, so it is 0 in every strip; column 100 is under the
                // bar. In rows 8 to 15, rows 10 to 15 are black, giving 0x3F; rows 16 to 23 give
                // 0xFF; rows 24 to 29 of 24 to 31 give 0xFC. Both sides pass through a signed
                // byte, so 0xFF compares as -1.
                assertEquals(listOf(0, column.toByte().toInt()), listOf(got[i].toInt(), got[i + 100].toInt()))
                i = got.expect(i + 200, 0x0A)
            }
            // An extra line feed follows each page's strips.
            i = got.expect(i, 0x0A)
        }
        // ESC 2 restores the default line spacing and GS V 'A' 0 feeds and cuts, and nothing may
        // follow it.
        assertEquals(got.size, got.expect(i, 0x1B, 0x32, 0x1D, 0x56, 0x41, 0x00))
    }

    @Test
    fun jobForUnsavedPrinterFails() {
        // The address in this id was never saved in the repository.
        val job = spooler.queue(pdf(400), PrinterId(printerId.serviceName, "AA_BB_CC_DD_EE_FF"))
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.await(job))
        assertEquals("Impresora no encontrada", spooler.error(job))
    }

    private fun assertFailsAfterThreeAttempts() {
        val job = spooler.queue(pdf(400), printerId)
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.await(job))
        assertEquals("Failed", spooler.error(job))
        // Each try logs one line starting with Connection attempt, so three lines mean three tries
        // before the job fails.
        assertEquals(3, logged("Connection attempt"))
    }

    @Test
    fun jobFailsAfterThreeAttemptsWithoutConnectPermission() {
        // Denying the permission after setUp makes every connection attempt fail.
        shadowOf(app).denyPermissions(BLUETOOTH_CONNECT)
        assertFailsAfterThreeAttempts()
    }

    @Test
    fun refusedWritesAreRetriedAndFailTheJob() {
        // The socket still connects, so these failures come from sending rather than connecting.
        ShadowPrinterSocket.refuseWrites(true)
        assertFailsAfterThreeAttempts()
        assertEquals(3, logged("Send error"))
    }

    @Test
    fun cancelRequestLeavesQueuedJobCancelled() {
        // Not a PDF, so the job's worker ends at once without sending anything.
        val job = spooler.queue(File.createTempFile("empty", ".pdf").apply { deleteOnExit() }, printerId)
        // The cancel is asked for before await runs the job, which must then end cancelled, not
        // failed or completed.
        spooler.cancel(job)
        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.await(job))
    }
}
