/*
 * Saved printers live in the private SharedPreferences file "printers", keyed by address with the
 * name as the value. getAll rebuilds a Printer from every entry, in whatever order the preferences
 * map gives.
 */
package ar.com.bradatro.nexopossbtprinter.data

import android.content.Context

/**
 * Singleton holding the saved printers in SharedPreferences, one entry per address (address to
 * name), so saving an address again replaces its name.
 */
class PrinterRepository private constructor(context: Context) {

    private val prefs = context.getSharedPreferences("printers", Context.MODE_PRIVATE)

    fun getAll(): List<Printer> = prefs.all.map { (address, name) -> Printer(name as String, address) }

    fun add(printer: Printer) {
        prefs.edit().putString(printer.address, printer.name).apply()
    }

    companion object {
        private var instance: PrinterRepository? = null

        fun getInstance(context: Context): PrinterRepository {
            if (instance == null) {
                // Only the application context is kept, so the singleton never holds on to the
                // activity that first asked for it.
                instance = PrinterRepository(context.applicationContext)
            }
            return instance!!
        }
    }
}
