/*
 * Callback that asks the view model to close the Bluetooth picker.
 */
package com.kk.pda.ui

private class CloseBtPickerAction(private val vm: PdaViewModel) : () -> Unit {
    override fun invoke() {
        vm.closeBtPicker()
    }
}
