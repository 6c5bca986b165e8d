package com.kk.pda.ui

import com.kk.pda.print.BluetoothPrinter
import com.kk.pda.print.ReceiptEscPos
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/** 在蓝牙小票机上打一张测试小票，12 秒超时，结束后清掉忙碌状态。 */
internal suspend fun PdaViewModel.testBtPrintWithTimeout(printer: BluetoothPrinter) {
    // The timeout must be caught before Throwable, because that later branch would otherwise
    // report it as a generic failure.
    try {
        val bytes = ReceiptEscPos.testSlip(printer.name)
        // The test slip ends with its own cut; the 12 s cap covers the whole send.
        withTimeout(12_000) {
            printViaBluetooth(printer, bytes)
        }
        flashToast(ToastTone.SUCCESS, "蓝牙小票机已出纸", 3_200)
    } catch (e: TimeoutCancellationException) {
        flashWarn("连不上这台蓝牙小票机。确认它已开机，并已在系统蓝牙里配对。")
    } catch (e: Throwable) {
        flashWarn("蓝牙小票机没出纸：${e.message ?: "异常"}")
    } finally {
        _busy.value = false
    }
}
