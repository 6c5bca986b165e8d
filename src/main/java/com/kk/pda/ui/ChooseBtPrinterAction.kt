/*
 * Callback that passes one chosen Bluetooth printer to the view model's chooseBtPrinter.
 */
package com.kk.pda.ui

import com.kk.pda.print.BluetoothPrinter

private class ChooseBtPrinterAction(
    private val vm: PdaViewModel,
    private val device: BluetoothPrinter
) : () -> Unit {
    override fun invoke() {
        vm.chooseBtPrinter(device)
    }
}
