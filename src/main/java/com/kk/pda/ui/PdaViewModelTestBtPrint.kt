/*
 * Sends test receipt bytes to check connectivity on the IO dispatcher; any exception from the send
 * reaches the caller.
 */
package com.kk.pda.ui

import com.kk.pda.print.BluetoothPrinter
import com.kk.pda.print.BluetoothReceipt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 给指定 BT 打印机打一段测试小票，验证连通性 */
internal suspend fun PdaViewModel.testBtPrint(printer: BluetoothPrinter, esc: ByteArray) {
    withContext(Dispatchers.IO) {
        BluetoothReceipt.print(ctx, printer.address, esc)
    }
}
