package com.kk.pda.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.kk.pda.data.AuthStore
import com.kk.pda.data.InventoryApi
import com.kk.pda.data.InventorySession
import com.kk.pda.data.PickProduct
import com.kk.pda.data.localizeAuthError
import com.kk.pda.print.AgentFailureReason
import com.kk.pda.print.AgentPair
import com.kk.pda.print.AgentPairClient
import com.kk.pda.scan.ScanFeedback
import com.kk.pda.scan.ScanFeedbackSettings
import java.io.UnsupportedEncodingException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

enum class ToastTone { SUCCESS, WARN, ERROR }

data class LocalItem(
    val skuId: Long, val name: String, val qty: Int, val barcode: String,
)

data class LogLine(val time: String, val ok: Boolean, val text: String)

data class ToastState(val tone: ToastTone, val text: String)

class PdaViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var ctx: Context
    private lateinit var inventoryApi: InventoryApi
    private lateinit var agentClient: AgentPairClient
    private lateinit var scanFeedback: ScanFeedback

    /**
     * Reading any of these lateinit flows before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _authed: MutableStateFlow<Boolean>
    val authed: StateFlow<Boolean> get() = _authed

    /**
     * 登录失效时统一处理：清掉本地 token + 翻回登录页 + 重置会话数据；
     * hint 非空时弹出错误提示。
     */
    private fun forceLogout(hint: String?) {
        AuthStore.clearToken(ctx)
        _authed.value = false
        _session.value = InventorySession()
        _localItems.value = emptyList()
        _inboundItems.value = emptyList()
        _meLabel.value = ""
        _shopAvatarUrl.value = ""
        if (!hint.isNullOrBlank()) flashToast(ToastTone.ERROR, hint)
    }

    private lateinit var _session: MutableStateFlow<InventorySession>
    val session: StateFlow<InventorySession> get() = _session

    private lateinit var _localItems: MutableStateFlow<List<LocalItem>>
    val localItems: StateFlow<List<LocalItem>> get() = _localItems

    private lateinit var _inboundItems: MutableStateFlow<List<LocalItem>>
    val inboundItems: StateFlow<List<LocalItem>> get() = _inboundItems

    private lateinit var _logs: MutableStateFlow<List<LogLine>>
    val logs: StateFlow<List<LogLine>> get() = _logs

    private lateinit var _busy: MutableStateFlow<Boolean>
    val busy: StateFlow<Boolean> get() = _busy

    private lateinit var _toast: MutableStateFlow<ToastState?>
    val toast: StateFlow<ToastState?> get() = _toast

    private lateinit var _agentPair: MutableStateFlow<AgentPair?>
    val agentPair: StateFlow<AgentPair?> get() = _agentPair

    private lateinit var _agentOnline: MutableStateFlow<Boolean?>
    val agentOnline: StateFlow<Boolean?> get() = _agentOnline

    // 与电脑端连接最近一次失败的原因；已连上或未配对时为 null。
    private lateinit var _agentLinkIssue: MutableStateFlow<AgentFailureReason?>
    private var pingJob: Job? = null

    private fun startPingLoop() {
        // Cancel any earlier loop so only one ping loop ever runs.
        pingJob?.cancel()
        pingJob = viewModelScope.launch {
            while (true) {
                try {
                    val p = _agentPair.value
                    if (p != null) {
                        val pr = agentClient.ping(p)
                        _agentOnline.value = pr.ok
                        _agentLinkIssue.value = if (pr.ok) null else pr.reason
                    } else {
                        // Null means not paired, which is kept apart from false (paired but
                        // unreachable).
                        _agentOnline.value = null
                        _agentLinkIssue.value = null
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling pingJob really ends the loop; the catch-all
                    // below would otherwise swallow the cancel and keep pinging.
                    throw e
                } catch (_: Throwable) {
                    // Any other failure counts as offline.
                    _agentOnline.value = false
                    _agentLinkIssue.value = AgentFailureReason.OFFLINE
                }
                // Sits outside the try, so a cancel during the wait also ends the loop.
                delay(15_000)
            }
        }
    }

    private lateinit var _scanFeedback: MutableStateFlow<ScanFeedbackSettings>
    val scanFeedbackSettings: StateFlow<ScanFeedbackSettings> get() = _scanFeedback

    private lateinit var _qty: MutableStateFlow<String>
    val qty: StateFlow<String> get() = _qty
    fun setQty(v: String) {
        // Keeps only digits, at most four: "12a345" becomes "1234". The result may be empty.
        val digits = v.filter { it.isDigit() }.take(4)
        _qty.value = digits
    }

    private lateinit var _pickOpen: MutableStateFlow<Boolean>
    val pickOpen: StateFlow<Boolean> get() = _pickOpen

    private lateinit var _offerPick: MutableStateFlow<Boolean>
    val offerPick: StateFlow<Boolean> get() = _offerPick

    private lateinit var _customerPickerOpen: MutableStateFlow<Boolean>

    private lateinit var _meLabel: MutableStateFlow<String>
    private lateinit var _shopAvatarUrl: MutableStateFlow<String>

    fun setCustomerPickerOpen(open: Boolean) {
        _customerPickerOpen.value = open
    }

    fun openPick() {
        _offerPick.value = false
        _pickOpen.value = true
    }

    fun closePick() {
        _pickOpen.value = false
    }

    /** 出货搜索。 */
    @Throws(UnsupportedEncodingException::class)
    suspend fun searchPick(q: String): List<PickProduct> = inventoryApi.searchPick(q)

    /** 选中商品 → 按当前 qty 出货。 */
    fun commitPick(skuId: Long) {
        // Taps while a pick is in flight are dropped, not queued.
        if (_busy.value) return
        val q = _qty.value
        // Clamp to 1..9999: an empty or non-numeric value gives 1, "0" gives 1, and "250" stays
        // 250.
        val qtyV = max(1, min(9999, q.toIntOrNull() ?: 1))
        _busy.value = true
        // Reset before the request, so the next pick starts at 1 whether this one succeeds or
        // fails.
        _qty.value = "1"
        viewModelScope.launch {
            try {
                val r = inventoryApi.pick(skuId, qtyV)
                handleInventory(r, qtyV)
                // The picker closes only on success; after a failure it stays open for a retry.
                _pickOpen.value = false
                _offerPick.value = false
            } catch (e: Throwable) {
                // An auth failure logs out instead of just showing an error.
                if (isAuthFailure(e)) forceLogout(localizeAuthError(e.message ?: "登录已失效"))
                else flashToast(ToastTone.ERROR, localizeAuthError(e.message ?: "入账失败"))
                feedback(false)
            } finally {
                _busy.value = false
            }
        }
    }

    internal fun pushLog(ok: Boolean, text: String) {
        val t = SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(Date())
        // Newest first; only the latest 30 lines are kept.
        _logs.value = (listOf(LogLine(t, ok, text)) + _logs.value).take(30)
    }

    private fun toastDurationMs(tone: ToastTone, override: Long?): Long =
        override ?: when (tone) {
            ToastTone.SUCCESS -> 2600L
            ToastTone.WARN -> 7000L
            ToastTone.ERROR -> 8000L
        }

    private var toastTimer: Job? = null

    internal fun flashToast(tone: ToastTone, text: String, ms: Long? = null) {
        _toast.value = ToastState(tone, text)
        toastTimer?.cancel()
        // 成功 2.6 秒、警告 7 秒、错误 8 秒后自动消失（可由 ms 覆盖）。
        val dur = toastDurationMs(tone, ms)
        toastTimer = viewModelScope.launch {
            delay(dur)
            // Clear only if this toast is still the one showing, so a newer toast is never hidden
            // by an older timer.
            if (_toast.value?.tone == tone && _toast.value?.text == text) _toast.value = null
        }
    }

    private fun flashWarn(text: String, ms: Long? = null) = flashToast(ToastTone.WARN, text, ms)

    fun dismissToast() {
        toastTimer?.cancel()
        _toast.value = null
    }

    /** 公开的警告提示（供 UI 层调用）。 */
    fun warn(text: String) = flashWarn(text)

    private lateinit var _flashOverlay: MutableStateFlow<ToastTone?>

    private var flashTimer: Job? = null

    private fun triggerFlash(tone: ToastTone) {
        // With flash turned off in the settings, no overlay is shown.
        if (!_scanFeedback.value.flash) return
        _flashOverlay.value = tone
        flashTimer?.cancel()
        // Restarting cancels the old timer, so the latest flash always lasts the full 140 ms.
        flashTimer = viewModelScope.launch { delay(140); _flashOverlay.value = null }
    }

    private fun feedback(success: Boolean) {
        viewModelScope.launch {
            // A failure in sound or vibration must not break the scan flow.
            runCatching { scanFeedback.play(success, _scanFeedback.value) }
        }
        triggerFlash(if (success) ToastTone.SUCCESS else ToastTone.ERROR)
    }
}
