package ar.com.bradatro.nexopossbtprinter.data

/**
 * A saved Bluetooth printer: the name shown to the user and the device address it is reached at.
 */
data class Printer(val name: String, val address: String)
