package com.kk.pda.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.kk.pda.data.InventoryApi
import com.kk.pda.data.InventorySession
import com.kk.pda.data.OfflineSale
import com.kk.pda.data.PickupApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PdaViewModel(application: Application) : AndroidViewModel(application) {

    private val inventoryApi: InventoryApi
    private val pickupApi: PickupApi
    private val _session: MutableStateFlow<InventorySession>
    private val _localItems = MutableStateFlow<List<LocalItem>>(emptyList())
    private val _busy = MutableStateFlow(false)
    private val _previewSale = MutableStateFlow<OfflineSale?>(null)

    // Last visit halves for printing after the bound sale completes.
    private var heldPickup: OfflineSale? = null
    private var heldCounter: OfflineSale? = null

    fun completeSale(pay: String) {
        val saleId = _session.value.offline_sale_id ?: return
        // A null status still counts as draft. Any other status means this sale was already
        // completed.
        if (_session.value.offline_sale_status != null && _session.value.offline_sale_status != "draft") {
            flashToast(ToastTone.ERROR, "本单已出，请重置开新单")
            return
        }
        // Checked and set before launching, and cleared in finally, so a second tap cannot
        // complete the same sale twice.
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            try {
                val done = inventoryApi.complete(saleId, pay)
                val payLabel = when (pay) { "paid" -> "已付"; "on_credit" -> "记帐"; else -> "未付" }
                val doneMessage = "出单 ${done.displayNo} · $payLabel · ¥${fmt2(done.total_amount)}"
                flashToast(ToastTone.SUCCESS, doneMessage)
                _previewSale.value = null

                val pick = heldPickup
                val lineOrderId = _session.value.order_id
                val combinedVisit = visitCombined()
                when {
                    combinedVisit && pick != null -> {
                        printVisit(pick, saleForReceipt(done))
                        heldPickup = null
                    }
                    // An order is on the session but its pickup half is not held yet. The counter
                    // half is kept and printed together with the pickup half later.
                    combinedVisit && lineOrderId != null -> {
                        heldCounter = saleForReceipt(done)
                        flashToast(ToastTone.SUCCESS, "线下单已出。配货单出单后打一张")
                    }
                    else -> printReceipt(saleForReceipt(done), "销售小票 ${done.displayNo}", doneMessage)
                }
                announceImNotice(done)

                refreshSession()
                // Only the counter lines are cleared. Order lines stay for the pickup order.
                _localItems.value = _localItems.value.filter { it.lineKind == "order" }
            } catch (t: Throwable) {
                flashToast(ToastTone.ERROR, t.message ?: "出单失败")
            } finally {
                _busy.value = false
            }
        }
    }

    // One visit checkout: pickup order + counter sale, one combined print.
    // A walk-in (no order on session) finishes the counter sale alone.
    fun checkoutVisit(pay: String) {
        val counterId = _session.value.offline_sale_id ?: return
        if (_session.value.order_id == null) {
            completeSale(pay)
            return
        }
        if (_session.value.offline_sale_status != null &&
            _session.value.offline_sale_status != "draft"
        ) {
            flashToast(ToastTone.ERROR, "本单已出，请重置开新单")
            return
        }
        if (_busy.value) return
        // The order accepts only "paid" or "on_credit", so an "unpaid" counter sale puts the order
        // on credit, as the "unpaid" label says.
        val orderPay = if (pay == "paid") "paid" else "on_credit"
        _busy.value = true
        viewModelScope.launch {
            try {
                // The counter sale completes before the order is settled, so if settling fails the
                // counter sale is already done. The catch block refreshes the session to show
                // that.
                val counterDone = inventoryApi.complete(counterId, pay)
                val resp = inventoryApi.settlePlatformOrder(orderPay)
                val settle = resp.session
                // Use the session returned by the settle call when it has one, and fetch it only
                // otherwise.
                if (settle != null) _session.value = settle else refreshSession()

                // This call prints both halves itself, so anything held from earlier is dropped.
                heldPickup = null
                heldCounter = null
                _localItems.value = emptyList()
                _previewSale.value = null
                val payLabel = when (pay) {
                    "unpaid" -> "配货单记帐，线下单未付"
                    "paid" -> "两笔现付"
                    else -> "两笔记帐"
                }
                flashToast(ToastTone.SUCCESS, "已打一张 · $payLabel")

                announceImNotice(counterDone)
                // Printing happens only when the response carries an order id.
                resp.order_id?.let { oid ->
                    val orderSale = pickupReceiptToSale(pickupApi.receipt(oid))
                    printVisit(saleForReceipt(orderSale), saleForReceipt(counterDone))
                }
                refreshSession()
            } catch (t: Throwable) {
                flashToast(ToastTone.ERROR, t.message ?: "出单失败")
                refreshSession()
            } finally {
                _busy.value = false
            }
        }
    }

}
