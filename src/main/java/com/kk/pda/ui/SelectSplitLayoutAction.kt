/*
 * Callback that sets the view model's receipt text layout to split.
 */
package com.kk.pda.ui

import com.kk.pda.print.ReceiptTextLayout

private class SelectSplitLayoutAction(private val vm: PdaViewModel) : () -> Unit {
    override fun invoke() {
        vm.setReceiptTextLayout(ReceiptTextLayout.SPLIT)
    }
}
