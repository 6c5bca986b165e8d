/*
 * Covers the settings the model keeps across starts: receipt route, output mode and text layout,
 * the chosen Bluetooth printer, scan feedback toggles, and the update download. Persistence is
 * shown by building a second PdaViewModel on the same app or by reading the stores directly.
 * Bluetooth runs through Robolectric shadows, and the bytes written to the device's RFCOMM socket
 * are compared with ReceiptEscPos.testSlip.
 */
package com.kk.pda.ui

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import com.kk.pda.print.BluetoothPrinterStore
import com.kk.pda.print.ReceiptEscPos
import com.kk.pda.print.ReceiptOutputMode
import com.kk.pda.print.ReceiptRoute
import com.kk.pda.print.ReceiptTextLayout
import com.kk.pda.scan.ScanFeedbackSettings
import com.kk.pda.scan.ScanFeedbackStore
import com.kk.pda.scan.ShowSkuImageStore
import com.kk.pda.scan.SoundLevel
import java.io.File
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings tab: receipt route and format, Bluetooth printer, scan feedback, app update. */
@RunWith(RobolectricTestRunner::class)
class PdaViewModelSettingsTest : PdaViewModelTestBase() {

    @Test
    fun receiptSettingsAreStoredAndReadBackAtTheNextStart() {
        vm = PdaViewModel(app)
        vm.setReceiptRoute(ReceiptRoute.BLUETOOTH)
        vm.setReceiptOutputMode(ReceiptOutputMode.TEXT)
        vm.setReceiptTextLayout(ReceiptTextLayout.COMPACT)
        // Setting the output mode also updates btReceiptMode at once.
        assertEquals(ReceiptOutputMode.TEXT, vm.btReceiptMode.value)
        val next = PdaViewModel(app)
        assertEquals(ReceiptRoute.BLUETOOTH, next.receiptRoute.value)
        assertEquals(ReceiptOutputMode.TEXT, next.receiptOutputMode.value)
        assertEquals(ReceiptTextLayout.COMPACT, next.receiptTextLayout.value)
    }

    @Test
    fun aBondedPrinterIsChosenTestPrintedAndCleared() {
        vm = PdaViewModel(app)
        // Without a chosen printer the test print is refused, and without BLUETOOTH_CONNECT the
        // picker shows a prompt and stays closed.
        expectToast("还没选蓝牙小票机") { vm.testBtPrint() }
        expectToast("需要允许蓝牙权限") { vm.openBtPicker() }
        assertFalse(vm.btPickerOpen.value)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("小票机 58")
        shadowOf(adapter).setBondedDevices(setOf(device))

        vm.openBtPicker()
        assertTrue(vm.btPickerOpen.value)
        val printer = vm.btDevices.value.single()
        // Choosing a printer closes the picker, switches the route to Bluetooth and stores the
        // printer.
        vm.chooseBtPrinter(printer)
        assertFalse(vm.btPickerOpen.value)
        assertEquals(ReceiptRoute.BLUETOOTH, vm.receiptRoute.value)
        assertEquals(printer, BluetoothPrinterStore.load(app))
        expectToast("测试小票已发送到 小票机 58") { vm.testBtPrint() }
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // The slip carries the name set on the shadow device, so the expected bytes are built from
        // that same name.
        assertArrayEquals(ReceiptEscPos.testSlip("小票机 58"), shadowOf(socket).outputStreamSink.readBytes())
        vm.clearBtPrinter()
        assertNull(vm.btPrinter.value)
        assertNull(BluetoothPrinterStore.load(app))
    }

    @Test
    fun scanFeedbackSettingsCycleToggleAndPersist() {
        vm = PdaViewModel(app)
        // The first cycle moves sound to HIGH and the second to OFF; flash, vibrate and the SKU
        // image each start on and flip to off.
        vm.cycleSound()
        assertEquals(SoundLevel.HIGH, vm.scanFeedbackState.value.sound)
        vm.cycleSound()
        vm.toggleFlash()
        vm.toggleVibrate()
        vm.toggleShowSkuImage()
        assertEquals(ScanFeedbackSettings(SoundLevel.OFF, flash = false, vibrate = false), ScanFeedbackStore.load(app))
        assertEquals(ScanFeedbackStore.load(app), vm.scanFeedbackState.value)
        assertFalse(ShowSkuImageStore.load(app))
        assertFalse(vm.showSkuImage.value)
    }

    @Test
    fun anUpdateIsFoundDownloadedAndHandedToTheInstaller() {
        vm = PdaViewModel(app)
        expectToast("发现新版本 2.1.58") { vm.checkForUpdate(manual = true) }
        assertEquals("2.1.58", vm.updateAvailable.value!!.versionName)
        // FileProvider roots cached from an earlier test would point at that test's cacheDir, so
        // they are cleared before the download.
        forgetFileProviderRoots()
        vm.downloadAndInstallUpdate()
        assertTrue(vm.updateDownloading.value)
        until("download") { !vm.updateDownloading.value }
        // The downloaded file must hold 256 × 1024 = 262144 bytes.
        assertEquals(256 * 1024L, File(app.cacheDir, "apk/kk-pda-update.apk").length())
        // The finished file goes to the installer as an ACTION_VIEW activity.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity?.action)
        vm.dismissUpdate()
        assertNull(vm.updateAvailable.value)
    }
}
