/*
 * Checks that BluetoothReceipt finds a bonded printer and writes an ESC/POS test slip to it.
 * Robolectric shadows grant the connect permission, enable the adapter and bond one device. The
 * bytes read back from that device's RFCOMM socket sink must equal the slip byte for byte.
 */
package com.kk.pda.print

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothReceiptTest {

    @Test
    fun printWritesTheSlipToTheBondedPrintersSocket() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(adapter).setBondedDevices(setOf(device))

        // single() fails unless exactly one bonded printer is listed.
        val printer = BluetoothReceipt.bonded(app).single()
        assertEquals("00:11:22:33:44:55", printer.address)
        val bytes = ReceiptEscPos.testSlip(printer.name)
        BluetoothReceipt.print(app, printer.address, bytes)

        // the shadow hands every RFCOMM request the same socket; its sink holds what was written
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        assertArrayEquals(bytes, shadowOf(socket).outputStreamSink.readBytes())
    }
}
