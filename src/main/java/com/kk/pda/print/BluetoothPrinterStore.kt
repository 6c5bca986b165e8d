/*
 * Keeps the chosen Bluetooth printer's address and name in the same preference file that the agent
 * pairing uses, adding or removing only these two keys.
 */
package com.kk.pda.print

import android.content.Context

/** 所选打印机持久化（SharedPreferences）。 */
object BluetoothPrinterStore {
    private const val PREFS = "kk_pda_print"
    private const val KEY_ADDR = "bt_address"
    private const val KEY_NAME = "bt_name"

    fun load(ctx: Context): BluetoothPrinter? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Both values are trimmed, and a blank address means no printer is chosen. A blank or
        // missing name is replaced by the address, so address "AA:BB" with name " " loads as name
        // "AA:BB".
        val addr = p.getString(KEY_ADDR, null)?.trim().orEmpty()
        if (addr.isEmpty()) return null
        return BluetoothPrinter(addr, p.getString(KEY_NAME, null)?.trim().orEmpty().ifEmpty { addr })
    }

    fun save(ctx: Context, printer: BluetoothPrinter) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_ADDR, printer.address)
            .putString(KEY_NAME, printer.name)
            .apply()
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_ADDR).remove(KEY_NAME).apply()
    }
}
