package com.kk.pda.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.kk.pda.data.InventoryApi
import com.kk.pda.data.InventorySession
import com.kk.pda.data.OfflineSale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class PdaViewModel(application: Application) : AndroidViewModel(application) {
    private val inventoryApi: InventoryApi = ServiceLocator.api

    private val _session = MutableStateFlow(InventorySession())
    val session: StateFlow<InventorySession> = _session.asStateFlow()
    private val _localItems = MutableStateFlow<List<LocalItem>>(emptyList())
    private val _busy = MutableStateFlow(false)
    private val _qtyEdit = MutableStateFlow<QtyEditState?>(null)
    private val _shopAvatarUrl = MutableStateFlow("")

    private suspend fun loadDraftItems(saleId: Long?) {
        val curSession = _session.value
        val hasOrder = curSession.order_id != null
        // Order lines survive a draft reload; POS lines are replaced by the draft's items.
        val preservedOrderItems = if (hasOrder) {
            _localItems.value.filter { it.lineKind == "order" }
        } else {
            emptyList()
        }
        // Without a draft sale only the preserved order lines remain.
        if (saleId == null) {
            _localItems.value = preservedOrderItems
            return
        }
        try {
            val sale = inventoryApi.getSale(saleId)
            // A sale that is no longer a draft leaves the local list unchanged, as does any failed
            // fetch.
            if (sale.status == "draft") {
                val posItems = saleItemsToLocal(sale.items)
                _localItems.value = if (hasOrder) preservedOrderItems + posItems else posItems
            }
        } catch (_: Throwable) {}
    }

    fun bindCustomer(customerId: Long?) {
        if (_busy.value) return
        viewModelScope.launch {
            try {
                val session = inventoryApi.bindCustomer(customerId)
                _session.value = session
                // The draft is reloaded from the new session's sale id, since binding can switch
                // or drop the draft.
                loadDraftItems(session.offline_sale_id)
                val custLabel = session.customer_name ?: if (session.customer_is_walk_in == true) "散客" else "已选客户"
                flashToast(ToastTone.SUCCESS, "已选 $custLabel")
                pushLog(true, "已选 $custLabel")
            } catch (e: Throwable) {
                flashToast(ToastTone.ERROR, e.message ?: "选客失败")
                pushLog(false, e.message ?: "选客失败")
            }
        }
    }

    fun openQtyEdit(item: LocalItem) {
        _qtyEdit.value = QtyEditState(
            skuId = item.skuId,
            lineKind = item.lineKind,
            name = item.name,
            color = item.color,
            size = item.size,
            qty = item.qty,
        )
    }

    fun openPackagingQtyEdit() {
        val session = _session.value
        // A blank or missing label falls back to the default name.
        val name = session.packaging_fee_label?.trim().orEmpty().ifEmpty { "包装扣费" }
        _qtyEdit.value = QtyEditState(
            skuId = 0L,
            lineKind = "packaging",
            name = name,
            color = null,
            size = null,
            qty = session.packaging_qty ?: 0,
        )
    }

    fun addPackaging() {
        submit("KKPKG:")
    }

    fun closeQtyEdit() {
        _qtyEdit.value = null
    }

    fun confirmQtyEdit(nextQty: Int) {
        val edit = _qtyEdit.value ?: return
        // Clamps to 0..9999, so 12000 becomes 9999 and -3 becomes 0; 0 removes the line.
        val clamped = nextQty.coerceIn(0, 9999)
        if (_busy.value) return
        // Packaging edits go through setInventoryPackaging, so they never need a draft sale and
        // this id is never sent for them.
        val draftSaleId = if (edit.lineKind == "packaging") {
            0L
        } else {
            _session.value.offline_sale_id ?: run {
                flashToast(ToastTone.ERROR, "无草稿单，无法改件数")
                return
            }
        }
        // Set before launch and cleared in finally, so a second confirm or bindCustomer is ignored
        // until this call ends.
        _busy.value = true
        viewModelScope.launch {
            try {
                val result = if (edit.lineKind == "packaging") {
                    inventoryApi.setInventoryPackaging(clamped)
                } else {
                    inventoryApi.setInventoryQty(edit.skuId, draftSaleId, clamped)
                }
                applyAfterLine(result)
                // Only a zero quantity closes the dialog; otherwise it stays open showing the
                // applied quantity.
                if (clamped == 0) closeQtyEdit() else _qtyEdit.value = edit.copy(qty = clamped)
                if (edit.lineKind == "packaging") {
                    if (clamped == 0) {
                        flashToast(ToastTone.SUCCESS, "已清除${edit.name}")
                        pushLog(true, "已清除${edit.name}")
                    } else {
                        flashToast(ToastTone.SUCCESS, "${edit.name} × $clamped")
                        pushLog(true, "${edit.name} × $clamped")
                    }
                } else {
                    if (clamped == 0) {
                        flashToast(if (edit.lineKind == "order") ToastTone.WARN else ToastTone.ERROR, "已删除")
                        pushLog(edit.lineKind != "order", "已删除 ${edit.name}")
                    } else {
                        flashToast(ToastTone.SUCCESS, "${edit.name} × $clamped")
                        pushLog(true, "${edit.name} × $clamped")
                    }
                }
            } catch (e: Throwable) {
                flashToast(ToastTone.ERROR, e.message ?: "改件数失败")
                pushLog(false, e.message ?: "改件数失败")
            } finally {
                _busy.value = false
            }
        }
    }

    private fun saleForReceipt(sale: OfflineSale): OfflineSale {
        // The cached avatar is used only when the sale carries none of its own.
        if (!sale.shop_avatar.isNullOrBlank()) return sale
        val cached = _shopAvatarUrl.value.trim()
        return if (cached.isNotEmpty()) sale.copy(shop_avatar = cached) else sale
    }

    private fun imNoticeFor(sale: OfflineSale): String? {
        // A null flag counts as sent, so no notice is shown.
        if (sale.im_sent == true || sale.im_sent == null) return null
        // A customer with no buyer account gets no notice at all.
        if (sale.im_skip_reason == "offline_customer_no_buyer") return null
        return when (sale.im_skip_reason) {
            "offline_customer_is_self" -> "客户绑的是本档口自己，未推送账单"
            else -> "账单未发到客户 KK，请手动告知客户"
        }
    }

    private fun announceImNotice(sale: OfflineSale) {
        val msg = imNoticeFor(sale) ?: return
        // The log entry is written at once; the toast follows 1.6 s later.
        pushLog(false, msg)
        viewModelScope.launch {
            try {
                delay(1600)
                flashWarn(msg)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {}
        }
    }

}
