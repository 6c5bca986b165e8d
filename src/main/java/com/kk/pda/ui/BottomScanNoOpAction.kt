/*
 * Callback object that does nothing when invoked and returns Unit immediately.
 */
package com.kk.pda.ui

private object BottomScanNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
