/*
 * Callback that sets the view model's receipt output mode to text.
 */
package com.kk.pda.ui

import com.kk.pda.print.ReceiptOutputMode

private class SelectTextOutputAction(private val vm: PdaViewModel) : () -> Unit {
    override fun invoke() {
        vm.setReceiptOutputMode(ReceiptOutputMode.TEXT)
    }
}
