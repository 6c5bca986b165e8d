package com.kk.pda.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.kk.pda.data.ApiException
import com.kk.pda.data.AuthApi
import com.kk.pda.data.AuthStore
import com.kk.pda.data.localizeAuthError
import com.kk.pda.print.AgentPair
import com.kk.pda.print.AgentPairStore
import com.kk.pda.print.BluetoothPrinter
import com.kk.pda.print.BluetoothPrinterStore
import com.kk.pda.print.BluetoothReceipt
import com.kk.pda.print.ReceiptOutputMode
import com.kk.pda.print.ReceiptOutputModeStore
import com.kk.pda.print.ReceiptRoute
import com.kk.pda.print.ReceiptTextLayout
import com.kk.pda.print.ReceiptTextLayoutStore
import com.kk.pda.scan.ScanFeedback
import com.kk.pda.scan.ScanFeedbackSettings
import com.kk.pda.scan.ScanFeedbackStore
import com.kk.pda.scan.ShowSkuImageStore
import com.kk.pda.scan.SoundLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PdaViewModel(app: Application) : AndroidViewModel(app) {
    private val ctx = app.applicationContext
    private val scanFeedback = ScanFeedback(ctx)
    private val authApi = AuthApi()

    private val _authed = MutableStateFlow(AuthStore.hasToken(ctx))

    private val _busy = MutableStateFlow(false)
    private val _agentPair = MutableStateFlow<AgentPair?>(AgentPairStore.get(ctx))
    private val _agentOnline = MutableStateFlow<Boolean?>(null)
    private val _receiptOutputMode = MutableStateFlow<ReceiptOutputMode>(ReceiptOutputModeStore.get(ctx))
    private val _receiptTextLayout = MutableStateFlow<ReceiptTextLayout>(ReceiptTextLayoutStore.get(ctx))
    private val _btPrinter = MutableStateFlow<BluetoothPrinter?>(BluetoothPrinterStore.get(ctx))
    private val _btPickerOpen = MutableStateFlow(false)
    private val _btDevices = MutableStateFlow<List<BluetoothPrinter>>(emptyList())
    private val _scanFeedback = MutableStateFlow<ScanFeedbackSettings>(ScanFeedbackStore.get(ctx))
    private val _showSkuImage = MutableStateFlow(ShowSkuImageStore.get(ctx))

    /**
     * The value is saved before the flow updates, so if saving throws, observers never see an
     * unsaved mode.
     */
    fun setReceiptOutputMode(mode: ReceiptOutputMode) {
        ReceiptOutputModeStore.save(ctx, mode)
        _receiptOutputMode.value = mode
    }

    fun setReceiptTextLayout(layout: ReceiptTextLayout) {
        ReceiptTextLayoutStore.save(ctx, layout)
        _receiptTextLayout.value = layout
    }

    fun setBtReceiptMode(mode: ReceiptOutputMode) {
        setReceiptOutputMode(mode)
    }

    fun openBtPicker() {
        // Permission is checked before the adapter state. Only bonded devices are listed, so
        // printers must be paired in system settings first.
        if (!BluetoothReceipt.hasPermission(ctx)) {
            flashWarn("要连蓝牙小票机，需要允许蓝牙权限")
            return
        }
        if (!BluetoothReceipt.enabled(ctx)) {
            flashWarn("先打开蓝牙，并在系统设置里配对该打印机")
            return
        }
        _btDevices.value = BluetoothReceipt.bonded(ctx)
        _btPickerOpen.value = true
    }

    fun closeBtPicker() {
        _btPickerOpen.value = false
    }

    fun chooseBtPrinter(printer: BluetoothPrinter) {
        BluetoothPrinterStore.save(ctx, printer)
        _btPrinter.value = printer
        _btPickerOpen.value = false
        // Picking a printer also switches the receipt route to Bluetooth.
        setReceiptRoute(ReceiptRoute.BLUETOOTH)
    }

    fun clearBtPrinter() {
        BluetoothPrinterStore.clear(ctx)
        _btPrinter.value = null
    }

    fun testBtPrint() {
        val printer = _btPrinter.value
        if (printer == null) {
            flashWarn("还没选蓝牙小票机")
            return
        }
        // The busy flag blocks overlapping prints. It is reset after both success and failure.
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            runCatching {
                kotlinx.coroutines.withContext(Dispatchers.IO) {
                    BluetoothReceipt.print(ctx, printer, testPrintContent())
                }
            }.onSuccess {
                // When the printer has no name, the first 8 characters of its address identify it.
                flashOk("测试小票已发送到 ${printer.name ?: printer.address.take(8)}")
            }.onFailure { flashWarn("蓝牙打印失败：${it.message ?: it.javaClass.simpleName}") }
            _busy.value = false
        }
    }

    fun cycleSound() {
        val order = listOf(SoundLevel.OFF, SoundLevel.DEFAULT, SoundLevel.HIGH)
        // Cycles OFF→DEFAULT→HIGH→OFF. A level not in the list gives indexOf −1, so the next level
        // is OFF.
        val next = order[(order.indexOf(_scanFeedback.value.sound) + 1) % order.size]
        val updated = _scanFeedback.value.copy(sound = next)
        ScanFeedbackStore.save(ctx, updated)
        _scanFeedback.value = updated
        // Previews the new sound level. A playback failure is swallowed so the setting still
        // sticks.
        viewModelScope.launch { runCatching { scanFeedback.play(success = true, settings = updated) } }
    }

    fun toggleFlash() {
        val updated = _scanFeedback.value.copy(flash = !_scanFeedback.value.flash)
        ScanFeedbackStore.save(ctx, updated); _scanFeedback.value = updated
    }

    fun toggleVibrate() {
        val updated = _scanFeedback.value.copy(vibrate = !_scanFeedback.value.vibrate)
        ScanFeedbackStore.save(ctx, updated); _scanFeedback.value = updated
        // Vibration is previewed only when it is switched on.
        if (updated.vibrate) viewModelScope.launch { runCatching { scanFeedback.play(success = true, settings = updated) } }
    }

    fun toggleShowSkuImage() {
        val next = !_showSkuImage.value
        ShowSkuImageStore.save(ctx, next)
        _showSkuImage.value = next
    }

    /**
     * Clears the agent pairing and resets online status to null before the logout.
     */
    fun logout() { AgentPairStore.clear(ctx); _agentPair.value = null; _agentOnline.value = null; forceLogout(null) }

    fun onLoginSuccess() {
        boot()
    }

    /**
     * Blank or whitespace-only tokens fail with 401 before anything is stored. The token is
     * trimmed and saved before me() runs. onLoginSuccess runs only if me() returns without
     * throwing.
     */
    private suspend fun persistAndVerifyLogin(accessToken: String) {
        val token = accessToken.trim()
        if (token.isBlank()) throw ApiException(401, "登录失败：未返回凭证")
        AuthStore.saveToken(ctx, token)
        // 保存凭证后立即调用 me() 校验
        authApi.me()
        onLoginSuccess()
    }

    fun login(username: String, password: String, onResult: (Boolean, String?) -> Unit) {
        if (username.isBlank() || password.isBlank()) {
            onResult(false, "请输入账号和密码"); return
        }
        viewModelScope.launch {
            runCatching {
                val res = authApi.login(username.trim(), password)
                persistAndVerifyLogin(res.access_token)
                onResult(true, null)
            }.onFailure {
                // Any failure, including me() rejecting a token already saved, clears the stored
                // token and marks the session unauthenticated. A half-finished login therefore
                // never persists.
                AuthStore.clearToken(ctx)
                _authed.value = false
                // The ApiException message is preferred, then any exception message, then a
                // generic fallback, before localizing.
                val raw = (it as? ApiException)?.message ?: it.message ?: "登录失败"
                onResult(false, localizeAuthError(raw))
            }
        }
    }

}
