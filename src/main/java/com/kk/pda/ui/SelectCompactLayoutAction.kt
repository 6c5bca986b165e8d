/*
 * Callback that sets the view model's receipt text layout to compact.
 */
package com.kk.pda.ui

import com.kk.pda.print.ReceiptTextLayout

private class SelectCompactLayoutAction(private val vm: PdaViewModel) : () -> Unit {
    override fun invoke() {
        vm.setReceiptTextLayout(ReceiptTextLayout.COMPACT)
    }
}
