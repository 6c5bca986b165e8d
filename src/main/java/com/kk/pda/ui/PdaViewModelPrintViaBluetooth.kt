/*
 * Sends already-built ESC/POS bytes to the printer's address on the IO dispatcher and suspends
 * until the send returns.
 */
package com.kk.pda.ui

import com.kk.pda.print.BluetoothPrinter
import com.kk.pda.print.BluetoothReceipt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 把一段 ESC/POS bytes 推到指定经典蓝牙打印机 */
internal suspend fun PdaViewModel.printViaBluetooth(printer: BluetoothPrinter, bytes: ByteArray) {
    withContext(Dispatchers.IO) { BluetoothReceipt.print(ctx, printer.address, bytes) }
}
