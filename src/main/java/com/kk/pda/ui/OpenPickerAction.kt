/*
 * Callback wrapper that runs the supplied picker-opening function when invoked.
 */
package com.kk.pda.ui

private class OpenPickerAction(private val openPicker: () -> Unit) : () -> Unit {
    override fun invoke() {
        openPicker()
    }
}
