/*
 * Drives MainActivity under Robolectric from launch to a saved printer. Launching must start
 * ConcretePrintService and request BLUETOOTH_SCAN and BLUETOOTH_CONNECT under SCAN_REQUEST_CODE.
 * Once those are granted, the scan lists a paired device once even when discovery also finds it,
 * and lists a nameless device by its address alone. Tapping that row twice and reading the
 * repository back after resetApp must leave one entry per address.
 */
package ar.com.bradatro.nexopossbtprinter

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED

import ar.com.bradatro.nexopossbtprinter.data.Printer
import ar.com.bradatro.nexopossbtprinter.data.PrinterRepository
import ar.com.bradatro.nexopossbtprinter.print.BluetoothPrinterManager
import ar.com.bradatro.nexopossbtprinter.print.ConcretePrintService

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetApp()

    @Test
    fun listsPairedAndFoundPrintersOnceAfterPermissionsAndSavesTappedOne() {
        val paired = device("00:11:22:33:44:55", "Caja")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(paired))
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        assertEquals(ConcretePrintService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(BluetoothPrinterManager.SCAN_REQUEST_CODE, request.requestCode)
        assertEquals(listOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT), request.requestedPermissions.toList())
        // This finish arrives before the permission is granted, so it must not end the later scan:
        // the status still shows the searching text after the grant.
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))

        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        // Robolectric shows no permission dialog, so the test grants the permissions itself and
        // then calls the result callback.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        val (status, list) = screenViews(activity)
        assertEquals("Buscando impresoras...", status.text.toString())
        broadcast(found(paired))
        broadcast(found(device("66:77:88:99:AA:BB", null)))
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        // The paired device shows once, although it is both bonded and found; the nameless
        // device's row starts with an empty line.
        assertEquals(listOf("Caja\n00:11:22:33:44:55", "\n66:77:88:99:AA:BB"),
            (0 until list.count).map { list.getItemAtPosition(it) })
        assertEquals("B\u00fasqueda finalizada", status.text.toString())

        list.performItemClick(list, 1, 0)
        assertEquals("Impresora guardada: 66:77:88:99:AA:BB", status.text.toString())
        // A second tap on the same row saves the same address again, which must not add a second
        // entry.
        list.performItemClick(list, 1, 0)
        resetApp() // as after a restart, the repository reads what was saved: one entry per address
        assertEquals(listOf(Printer("66:77:88:99:AA:BB", "66:77:88:99:AA:BB")),
            PrinterRepository.getInstance(app).getAll())
    }
}
