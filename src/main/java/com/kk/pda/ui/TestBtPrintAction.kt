/*
 * Callback that asks the view model to run a Bluetooth test print.
 */
package com.kk.pda.ui

private class TestBtPrintAction(private val vm: PdaViewModel) : () -> Unit {
    override fun invoke() {
        vm.testBtPrint()
    }
}
