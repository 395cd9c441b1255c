/*
 * Starts the print service and lays out a status line above a device list, then scans at once and
 * again whenever the scan permissions come back granted. The manager's found callback appends to
 * devices and to the adapter together, so a tapped row's position indexes the device it shows. A
 * tap turns that device into a Printer and saves it in PrinterRepository, which the print service
 * reads its printers from.
 */
package ar.com.bradatro.nexopossbtprinter

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import ar.com.bradatro.nexopossbtprinter.data.Printer
import ar.com.bradatro.nexopossbtprinter.data.PrinterRepository
import ar.com.bradatro.nexopossbtprinter.print.BluetoothPrinterManager
import ar.com.bradatro.nexopossbtprinter.print.ConcretePrintService

/**
 * Lists the paired and discovered Bluetooth devices; tapping one saves it as a printer for the
 * print service.
 */
class MainActivity : Activity() {

    private val devices = mutableListOf<BluetoothPrinterManager.DiscoveredDevice>()
    private lateinit var items: ArrayAdapter<String>
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startService(Intent(this, ConcretePrintService::class.java))

        status = TextView(this)
        items = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        val list = ListView(this)
        list.adapter = items
        list.setOnItemClickListener { _, _, position, _ ->
            val d = devices[position]
            // The print service needs a non-empty name, so a nameless device goes by its address.
            val printer = Printer(d.name ?: d.address, d.address)
            PrinterRepository.getInstance(this).add(printer)
            status.text = "Impresora guardada: ${printer.name}"
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(list)
        })
        scan()
    }

    private fun scan() {
        devices.clear()
        // Both lists are cleared together, so a rescan after the permission grant lists nothing
        // twice and rows stay aligned with devices.
        items.clear()
        status.text = "Buscando impresoras..."
        BluetoothPrinterManager.getInstance(this).scanForPrinters(this, { d ->
            devices.add(d)
            // The row is the name, then the address on a second line; a nameless device gets an
            // empty first line, as in "\n66:77:88:99:AA:BB".
            items.add("${d.name ?: ""}\n${d.address}")
        }, { status.text = "B\u00fasqueda finalizada" })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Android hands back empty arrays when the request is interrupted, so an empty or partly
        // denied result starts no scan.
        if (requestCode == BluetoothPrinterManager.SCAN_REQUEST_CODE && grantResults.isNotEmpty()
            && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            scan()
        }
    }
}
