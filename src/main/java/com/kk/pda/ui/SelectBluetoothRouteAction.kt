/*
 * Callback that sets the view model's receipt route to Bluetooth.
 */
package com.kk.pda.ui

import com.kk.pda.print.ReceiptRoute

private class SelectBluetoothRouteAction(private val vm: PdaViewModel) : () -> Unit {
    override fun invoke() {
        vm.setReceiptRoute(ReceiptRoute.BLUETOOTH)
    }
}
