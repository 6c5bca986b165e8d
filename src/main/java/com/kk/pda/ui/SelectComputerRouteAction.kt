/*
 * Callback that sets the view model's receipt route to computer.
 */
package com.kk.pda.ui

import com.kk.pda.print.ReceiptRoute

private class SelectComputerRouteAction(private val vm: PdaViewModel) : () -> Unit {
    override fun invoke() {
        vm.setReceiptRoute(ReceiptRoute.COMPUTER)
    }
}
