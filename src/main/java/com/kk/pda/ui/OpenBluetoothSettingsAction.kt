/*
 * Callback that opens the system Bluetooth settings screen by starting an activity from the held
 * context.
 */
package com.kk.pda.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings

private class OpenBluetoothSettingsAction(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        ctx.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
    }
}
