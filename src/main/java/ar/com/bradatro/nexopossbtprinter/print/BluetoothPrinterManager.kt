/*
 * Holds one Bluetooth Classic connection to a printer and finds nearby devices to pick from.
 * connectToPrinter opens an RFCOMM socket and keeps its output stream. sendBytes writes through
 * that stream, and disconnect closes it, so bytes go out only between a successful connect and the
 * next disconnect or failed connect. Both scan methods report paired devices first. They then
 * report devices found by discovery through a BroadcastReceiver, skipping any address already
 * reported, and call onFinished when discovery ends or cannot start. The companion object hands
 * out a single shared instance.
 */
package ar.com.bradatro.nexopossbtprinter.print

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import ar.com.bradatro.nexopossbtprinter.data.Printer

import java.io.IOException
import java.io.OutputStream
import java.util.UUID

/**
 * The constructor is private, so instances come only from getInstance, which keeps one per
 * process.
 */
class BluetoothPrinterManager private constructor(private val context: Context) {

    private val tag = "BluetoothPrinterManager"
    /**
     * Null on hardware without Bluetooth; the connect and scan methods return early in that case.
     */
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Set together with outStream by connectToPrinter and cleared together by disconnect and the
     * connect failure paths.
     */
    private var socket: BluetoothSocket? = null
    private var outStream: OutputStream? = null

    @SuppressLint("MissingPermission")
    fun connectToPrinter(printer: Printer): Boolean {
        // Returns false instead of throwing for missing permissions, bad addresses and I/O
        // failures; true is reached only after connect() returns.
        return try {
            if (adapter == null) {
                Log.e(tag, "No Bluetooth adapter")
                return false
            }

            // check runtime permission BLUETOOTH_CONNECT on Android 12+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // BLUETOOTH_CONNECT was added in Android 12 (API 31), so on older versions this
                // check is skipped.
                val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                if (!granted) {
                    Log.e(tag, "Missing BLUETOOTH_CONNECT permission")
                    return false
                }
            }

            // A malformed address throws IllegalArgumentException here, before disconnect runs, so
            // any earlier connection is left open on that path.
            val device: BluetoothDevice = adapter.getRemoteDevice(printer.address)
            Log.d(tag, "Attempting to connect to: ${printer.name} at ${printer.address}")
            
            // Cancel discovery to improve connection times. Guard against SecurityException.
            try {
                if (adapter.isDiscovering) adapter.cancelDiscovery()
            } catch (se: SecurityException) {
                Log.w(tag, "Missing permission to cancel discovery", se)
            }

            // A socket left open by an earlier connect is closed before it is replaced.
            disconnect()
            // SPP_UUID is the standard Serial Port Profile UUID, which the device's service record
            // must offer for the socket to reach the printer.
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            Log.d(tag, "Socket created, attempting connection...")
            // Blocks the calling thread until the link is up or an IOException is thrown.
            socket?.connect()
            outStream = socket?.outputStream
            Log.i(tag, "Connected to printer ${printer.name} at ${printer.address}")
            true
        } catch (se: SecurityException) {
            Log.e(tag, "Security exception - missing Bluetooth permission", se)
            // Closes a half-opened socket and clears both fields, so a failed attempt leaves the
            // manager disconnected and sendBytes does nothing.
            try { socket?.close() } catch (_: Exception) {}
            socket = null
            outStream = null
            false
        } catch (ie: IOException) {
            Log.e(tag, "Failed to connect: ${ie.message}", ie)
            try { socket?.close() } catch (_: Exception) {}
            socket = null
            outStream = null
            false
        } catch (iae: IllegalArgumentException) {
            Log.e(tag, "Invalid address: ${printer.address}", iae)
            false
        }
    }

    /**
     * Does nothing when not connected; write errors are logged and rethrown, so callers know the
     * data was not sent.
     */
    fun sendBytes(data: ByteArray) {
        try {
            outStream?.write(data)
            outStream?.flush()
        } catch (ioe: IOException) {
            Log.e(tag, "Error sending bytes", ioe)
            throw ioe
        }
    }

    fun disconnect() {
        try {
            // The stream is closed before its socket. Close errors are swallowed, and the fields
            // are nulled either way, so the manager always ends up disconnected.
            outStream?.close()
            socket?.close()
        } catch (_: Exception) {}
        outStream = null
        socket = null
    }

    /**
     * name is nullable because a remote device may not report one.
     */
    data class DiscoveredDevice(val name: String?, val address: String)

    /**
     * Scan paired and discoverable devices (asynchronously). onDeviceFound is called for each
     * discovered device (paired or discovered). onFinished is called when discovery completes.
     * This must be called from an Activity context so the BroadcastReceiver can be registered.
     */
    @SuppressLint("MissingPermission")
    fun scanForPrinters(activity: Activity, onDeviceFound: (DiscoveredDevice) -> Unit, onFinished: () -> Unit) {
        /**
         * With no adapter, the caller is told at once that the scan is over, and no devices are
         * reported.
         */
        val adapter = adapter ?: return onFinished()

        // check/request runtime permissions for Android 12+ (caller Activity should call onRequestPermissionsResult)
        val needScan = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
        val needConnect = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        /**
         * requestPermissions is asynchronous, so this call keeps going without waiting for the
         * user. Calls that still lack permission throw SecurityException, which the blocks below
         * catch.
         */
        if (needScan || needConnect) {
            // Request permissions via activity; caller should implement callback to continue scanning on grant
            try {
                activity.requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), SCAN_REQUEST_CODE)
            } catch (ex: Exception) {
                Log.w(tag, "Unable to request permissions programmatically", ex)
            }
        }

        // First, provide paired devices immediately
        try {
            val bonded = adapter.bondedDevices
            for (d in bonded) {
                onDeviceFound(DiscoveredDevice(d.name, d.address))
            }
        } catch (se: SecurityException) {
            Log.w(tag, "Missing permission to list bonded devices", se)
        }

        // Then start discovery and report found devices
        val found = mutableSetOf<String>()
        // seed found with paired devices to avoid duplicates
        try {
            for (d in adapter.bondedDevices) found.add(d.address)
        } catch (_: Exception) {}

        /**
         * The receiver unregisters itself when discovery finishes, then calls onFinished, so each
         * scan call registers its own receiver and removes it afterwards.
         */
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) return
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        // A device is reported only the first time its address appears during this
                        // scan.
                        if (device != null && !found.contains(device.address)) {
                            found.add(device.address)
                            onDeviceFound(DiscoveredDevice(device.name, device.address))
                        }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        try { activity.unregisterReceiver(this) } catch (_: Exception) {}
                        onFinished()
                    }
                }
            }
        }

        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND).apply { addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) }
        try {
            activity.registerReceiver(receiver, filter)
            try {
                // An ongoing discovery is cancelled first, so the scan starts fresh rather than
                // joining a search already in progress.
                if (adapter.isDiscovering) adapter.cancelDiscovery()
                adapter.startDiscovery()
            } catch (se: SecurityException) {
                Log.w(tag, "Missing permission to start discovery", se)
                // Removes the receiver when discovery cannot start, because no
                // ACTION_DISCOVERY_FINISHED will arrive to remove it.
                try { activity.unregisterReceiver(receiver) } catch (_: Exception) {}
                onFinished()
            }
        } catch (ex: Exception) {
            Log.e(tag, "Failed to register discovery receiver", ex)
            onFinished()
        }
    }

    /**
     * Non-Activity friendly version: runs discovery without requesting runtime permissions.
     * Caller must ensure permissions are granted (Activity/service should do the request).
     */
    @SuppressLint("MissingPermission")
    fun scanForPrintersInService(context: Context, onDeviceFound: (DiscoveredDevice) -> Unit, onFinished: () -> Unit) {
        // Follows the same steps as scanForPrinters but never requests permissions. The context
        // parameter shadows the manager's own field, so registering and unregistering the receiver
        // both use the caller's context.
        val adapter = adapter ?: return onFinished()

        // First provide paired devices
        try {
            for (d in adapter.bondedDevices) {
                onDeviceFound(DiscoveredDevice(d.name, d.address))
            }
        } catch (se: SecurityException) {
            Log.w(tag, "Missing permission to list bonded devices", se)
        }

        val found = mutableSetOf<String>()
        // Seeds the duplicate filter with paired addresses, like the Activity version. If listing
        // them fails, discovery may report a paired device a second time.
        try { for (d in adapter.bondedDevices) found.add(d.address) } catch (_: Exception) {}

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent == null) return
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        if (device != null && !found.contains(device.address)) {
                            found.add(device.address)
                            onDeviceFound(DiscoveredDevice(device.name, device.address))
                        }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        try { context.unregisterReceiver(this) } catch (_: Exception) {}
                        onFinished()
                    }
                }
            }
        }

        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND).apply { addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) }
        try {
            context.registerReceiver(receiver, filter)
            try {
                if (adapter.isDiscovering) adapter.cancelDiscovery()
                adapter.startDiscovery()
            } catch (se: SecurityException) {
                Log.w(tag, "Missing permission to start discovery", se)
                try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
                onFinished()
            }
        } catch (ex: Exception) {
            Log.e(tag, "Failed to register discovery receiver (service)", ex)
            onFinished()
        }
    }

    companion object {
        private var instance: BluetoothPrinterManager? = null

        @SuppressLint("MissingPermission")
        fun getInstance(context: Context): BluetoothPrinterManager {
            if (instance == null) {
                // Built on the application context, so the shared manager does not hold a
                // reference to whichever Activity first asked for it.
                instance = BluetoothPrinterManager(context.applicationContext)
            }
            return instance!!
        }

        /**
         * Passed to requestPermissions, so the Activity can match this request in its permission
         * result callback.
         */
        const val SCAN_REQUEST_CODE = 1001

        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
