/*
 * Exercises BluetoothPrinterManager without an activity. The service-side scan must report each
 * address once across bonded devices and repeated ACTION_FOUND broadcasts, and must call its
 * finish callback only on ACTION_DISCOVERY_FINISHED. connectToPrinter must return false both
 * without BLUETOOTH_CONNECT and for a malformed address.
 */
package ar.com.bradatro.nexopossbtprinter.print

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.bluetooth.BluetoothAdapter
import android.content.Intent

import ar.com.bradatro.nexopossbtprinter.broadcast
import ar.com.bradatro.nexopossbtprinter.data.Printer
import ar.com.bradatro.nexopossbtprinter.device
import ar.com.bradatro.nexopossbtprinter.found
import ar.com.bradatro.nexopossbtprinter.resetApp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterManagerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetApp()

    @Test
    fun serviceScanReportsPairedAndDiscoveredDevicesOnceThenFinishes() {
        val paired = device("00:11:22:33:44:55", "Caja")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(paired))
        val reported = mutableListOf<String>()
        var finished = false
        BluetoothPrinterManager.getInstance(app).scanForPrintersInService(app, { reported += it.address }, { finished = true })
        val discovered = device("66:77:88:99:AA:BB", "Barra")
        // The paired device is both bonded and found, and discovered is found twice; each address
        // must be reported once, in first-seen order.
        for (d in listOf(paired, discovered, discovered)) broadcast(found(d))
        // Found broadcasts alone must not end the scan.
        assertFalse(finished)
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        assertEquals(listOf("00:11:22:33:44:55", "66:77:88:99:AA:BB"), reported)
        assertTrue(finished)
    }

    @Test
    fun connectFailsWithoutConnectPermissionAndForMalformedAddress() {
        val manager = BluetoothPrinterManager.getInstance(app)
        assertFalse(manager.connectToPrinter(Printer("Caja", "00:11:22:33:44:55")))
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        // With the permission now granted, the malformed address alone must make the connection
        // fail.
        assertFalse(manager.connectToPrinter(Printer("Caja", "no es una direccion")))
    }
}
