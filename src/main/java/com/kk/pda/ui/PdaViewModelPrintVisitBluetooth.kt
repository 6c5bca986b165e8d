/*
 * Prints a visit slip from ready ESC/POS bytes, doing the blocking Bluetooth send on the IO
 * dispatcher.
 */
package com.kk.pda.ui

import com.kk.pda.print.BluetoothPrinter
import com.kk.pda.print.BluetoothReceipt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 走手机内蓝牙打印拜访单 */
internal suspend fun PdaViewModel.printVisitBluetooth(printer: BluetoothPrinter, bytes: ByteArray) {
    withContext(Dispatchers.IO) { BluetoothReceipt.print(ctx, printer.address, bytes) }
}
