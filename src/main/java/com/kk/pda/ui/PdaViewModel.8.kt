package com.kk.pda.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.kk.pda.data.InventoryApi
import com.kk.pda.data.PickupApi
import kotlinx.coroutines.launch

class PdaViewModel(app: Application) : AndroidViewModel(app) {
    val inventoryApi = InventoryApi(app, Store.DEVICE_ID)
    private val pickupApi = PickupApi(app, Store.DEVICE_ID)

    fun settlePlatformOrder(pay: String) {
        if (_session.value.order_id == null) {
            flashToast(ToastTone.ERROR, "请先扫绑单码 KKO"); return
        }
        if (pay != "paid" && pay != "on_credit") {
            flashToast(ToastTone.ERROR, "请选择现付或记帐"); return
        }
        // Drops repeat taps while a request is in flight; the finally block clears the flag on
        // success and on failure alike.
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            try {
                val resp = inventoryApi.settlePlatformOrder(pay)
                val s = resp.session
                if (s != null) _session.value = s else refreshSession()
                val payLabel = if (pay == "on_credit") "记帐" else "现付"
                flashToast(ToastTone.SUCCESS, resp.message ?: "已核销 · ${resp.order_no ?: ""} · $payLabel")
                // 订单行是本地影子，核销后从小票区移除
                _localItems.value = _localItems.value.filterNot { it.lineKind == "order" }
                // Read after the session update above, so it reflects the state after settlement.
                val sideTicket = sideTicketOpen()
                val counter = heldCounter
                val orderId = resp.order_id
                // Combined slip with a held offline ticket: print both together, then clear
                // heldCounter so it is not printed again.
                if (visitCombined() && counter != null && orderId != null) {
                    val r = pickupApi.receipt(orderId)
                    val pickup = saleForReceipt(pickupReceiptToSale(r))
                    printVisit(pickup, counter); heldCounter = null
                } else if (visitCombined() && sideTicket && orderId != null) {
                    // 线下有单在外：先暂存配货单，待线下单出单后合打
                    val r = pickupApi.receipt(orderId)
                    // Held until the offline ticket prints, so both go out on one slip.
                    heldPickup = saleForReceipt(pickupReceiptToSale(r))
                    flashToast(ToastTone.SUCCESS, "配货单已出。线下单出单后打一张")
                } else if (resp.auto_print_receipt == true && orderId != null) {
                    printPickupReceipt(orderId, resp.order_no)
                }
            } catch (t: Throwable) { flashToast(ToastTone.ERROR, t.message ?: "出单失败") }
            finally { _busy.value = false }
        }
    }

    /**
     * 预览账单：拉取当前 offline_sale 的完整明细，替换本机线下明细；
     * 有订单时保留订单行一并拼入。
     */
    fun previewBill() {
        val saleId = _session.value.offline_sale_id ?: return
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            try {
                val sale = inventoryApi.getSale(saleId)
                _previewSale.value = sale
                // Order lines survive only while an order is bound; all offline lines are replaced
                // by the server's copy.
                val orderPart = if (_session.value.order_id != null)
                    _localItems.value.filter { it.lineKind == "order" } else emptyList()
                _localItems.value = orderPart + saleItemsToLocal(sale.items)
            } catch (t: Throwable) {
                flashToast(ToastTone.ERROR, t.message ?: "加载帐单失败")
            } finally { _busy.value = false }
        }
    }

    /** 关闭预览，保留当前明细（不调 refreshSession）。 */
    fun closePreview() {
        _previewSale.value = null
    }

    /** 打印入库明细，0 条不打 */
    fun printInbound() {
        val items = _inboundItems.value
        if (items.isEmpty()) { flashWarn("还没有入库明细"); return }
        // No busy check here, so printing inbound never blocks other actions.
        viewModelScope.launch { printInboundItems(items) }
    }

    /**
     * 从预览再打一张：用当前预览账单走正常打印链。
     * 和 closePreview 独立——打印后仍停在预览。
     */
    fun printPreview() {
        val sale = _previewSale.value ?: return
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            try {
                val resolved = saleForReceipt(sale)
                printReceipt(resolved, "预览 ${sale.displayNo}", null)
            } catch (t: Throwable) {
                flashToast(ToastTone.ERROR, t.message ?: "预览打印失败")
            } finally { _busy.value = false }
        }
    }
    private fun visitCombined(): Boolean = _session.value.receipt_visit_slip == "combined"
    /** 线下有单在外（草稿上有货）——电商出单要不要先打配货单的判据 */
    private fun sideTicketOpen(): Boolean {
        val s = _session.value
        if (s.offline_sale_id == null) return false
        // A null status is treated as draft; any other status means no open offline ticket.
        if (s.offline_sale_status != null && s.offline_sale_status != "draft") return false
        // Items, packaging quantity or packaging fee each alone count as goods on the draft.
        return (s.offlineSaleItemCount ?: 0) > 0 || (s.packaging_qty ?: 0) > 0 ||
            (s.packaging_fee ?: 0.0) > 0.0
    }

}
