/*
 * Callback wrapper that runs the supplied scan-launch function when invoked.
 */
package com.kk.pda.ui

private class LaunchScanAction(private val launchScan: () -> Unit) : () -> Unit {
    override fun invoke() {
        launchScan()
    }
}
