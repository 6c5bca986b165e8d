package com.kk.pda.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.kk.pda.data.InventoryApi
import com.kk.pda.data.InventoryMode
import com.kk.pda.data.InventorySession
import com.kk.pda.data.LastModeStore
import com.kk.pda.data.OfflineSale
import com.kk.pda.data.localizeAuthError
import com.kk.pda.print.AgentFailureReason
import com.kk.pda.print.AgentPairClient
import com.kk.pda.print.AgentPairStore
import com.kk.pda.print.agentFailureHint
import com.kk.pda.scan.ScanCodes
import com.kk.pda.scan.ScanRouteResult
import com.kk.pda.scan.ScanRouter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PdaViewModel(application: Application) : AndroidViewModel(application) {
    internal val ctx: Context = application.applicationContext
    internal val inventoryApi: InventoryApi = InventoryApi(ctx)
    private val scanRouter = ScanRouter(inventoryApi)
    internal val agentClient = AgentPairClient()

    internal val _session = MutableStateFlow(
        InventorySession("auto", "", "", 0, null, null)
    )
    private val session = _session.asStateFlow()

    internal val _localItems = MutableStateFlow<List<LocalItem>>(emptyList())
    private val _inboundItems = MutableStateFlow<List<LocalItem>>(emptyList())
    internal val _busy = MutableStateFlow(false)
    internal val _agentPair = MutableStateFlow(AgentPairStore.load(ctx))
    /**
     * Null means the agent has not been checked yet.
     */
    private val _agentOnline = MutableStateFlow<kotlin.Boolean?>(null)
    private val _agentLinkIssue = MutableStateFlow<AgentFailureReason?>(null)
    private val _qty = MutableStateFlow("1")
    private val _offerPick = MutableStateFlow(false)
    private var heldPickup: OfflineSale? = null

    private var heldCounter: OfflineSale? = null

    fun switchMode(m: InventoryMode) {
        // Ignored while busy; this method does not set busy itself.
        if (_busy.value) return
        viewModelScope.launch {
            runCatching {
                inventoryApi.setMode(m)
                val s = refreshSession()
                loadDraftItems(s.offline_sale_id)
                // The mode is stored only after the server switch, session refresh and draft load
                // all succeed.
                LastModeStore.save(ctx, m)
                pushLog(true, "已切换到 ${modeLabel(m)}")
            }.onFailure { e ->
                pushLog(false, e.message ?: "切换模式失败")
            }
        }
    }

    fun reset(onFinished: ((Boolean) -> Unit)? = null) {
        // The callback still gets false when the reset is skipped.
        if (_busy.value) {
            onFinished?.invoke(false)
            return
        }

        viewModelScope.launch {
            runCatching {
                inventoryApi.reset()
                refreshSession()
                // Local lists are cleared only after the server reset succeeds.
                _localItems.value = emptyList()
                _inboundItems.value = emptyList()
                heldPickup = null
                heldCounter = null
                pushLog(true, "已重置本单")
                flashToast(ToastTone.SUCCESS, "已清掉界面上的客户和货")
                onFinished?.invoke(true)
            }.onFailure { e ->
                val s = e.message ?: "重置失败"
                pushLog(false, s)
                flashToast(ToastTone.ERROR, s)
                onFinished?.invoke(false)
            }
        }
    }

    fun submit(raw: String) {
        val code = ScanCodes.normalizeScanRaw(raw).trim()
        if (code.isEmpty() || _busy.value) return
        // Empty or non-numeric input falls back to 1, and the value is clamped to 1..9999, so "0"
        // becomes 1 and "12000" becomes 9999.
        val qty = _qty.value.toIntOrNull()?.coerceIn(1, 9999) ?: 1
        // Busy is set before launching, so a second submit arriving before the coroutine starts is
        // rejected by the check above.
        _busy.value = true
        // 兜底：不论成功/失败，提交后始终恢复为 1 件。
        _qty.value = "1"
        // Clears any earlier pick offer before the new scan is routed.
        _offerPick.value = false
        viewModelScope.launch {
            try {
                runCatching {
                    when (val rr = scanRouter.route(code, qty, _session.value.packaging_scan_code)) {
                        is ScanRouteResult.Inventory -> handleInventory(rr.result, qty)
                        is ScanRouteResult.Pair -> {
                            if (rr.ok && rr.pair != null) {
                                // The pair is saved before the ping, so it persists even when the
                                // agent cannot be reached right away.
                                val p = com.kk.pda.print.AgentPair(rr.pair.host, rr.pair.port, rr.pair.token)
                                AgentPairStore.save(ctx, p)
                                _agentPair.value = p
                                val pingResult = agentClient.ping(p)
                                _agentOnline.value = pingResult.ok
                                // A successful ping clears any earlier link issue.
                                _agentLinkIssue.value = if (pingResult.ok) null else pingResult.reason
                                if (pingResult.ok) {
                                    flashToast(ToastTone.SUCCESS, "已配对搭档 ${p.host}:${p.port}")
                                    feedback(true)
                                } else {
                                    flashWarn(
                                        "配对已保存，但连不上：${agentFailureHint(pingResult.reason, p)}",
                                        6_000L
                                    )
                                    feedback(false)
                                }
                            } else {
                                flashToast(ToastTone.ERROR, rr.message)
                                feedback(false)
                            }
                        }
                        is ScanRouteResult.Pickup -> {
                            if (rr.ok) {
                                flashToast(ToastTone.SUCCESS, rr.message)
                                feedback(true)
                                // A receipt is printed only when the pickup succeeded, auto-print
                                // is requested and an order id is present.
                                if (rr.autoPrintReceipt && rr.orderId != null) {
                                    printPickupReceipt(rr.orderId, rr.orderNo)
                                }
                            } else {
                                flashToast(ToastTone.ERROR, rr.message)
                                feedback(false)
                            }
                        }
                        else -> {}
                    }
                }.onFailure { e ->
                    if (isAuthFailure(e)) {
                        forceLogout(localizeAuthError(e.message ?: "登录已失效"))
                    } else {
                        val s = localizeAuthError(e.message ?: "$code 失败")
                        // Offers picking only when the message marks an unrecognized SKU.
                        if (isUnrecognizedSkuScan(s)) _offerPick.value = true
                        flashToast(ToastTone.ERROR, s)
                    }
                    feedback(false)
                }
            } finally {
                // Runs on every path, including failure, so scanning is never left locked.
                _busy.value = false
            }
        }
    }

}
