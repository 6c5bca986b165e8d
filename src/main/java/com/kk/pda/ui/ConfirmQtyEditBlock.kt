/*
 * Applies a confirmed quantity from the editor. Packaging lines use the packaging endpoint and
 * other lines use the per-line endpoint; then the session and local items are updated, the editor
 * is closed and a toast is shown. On failure only an error toast appears, so the editor stays
 * open, and busy is cleared either way.
 */
package com.kk.pda.ui

import kotlinx.coroutines.CoroutineScope

private fun PdaViewModel.confirmQtyEditBlock(
    edit: QtyEditState,
    q: Int,
    saleId: Long,
): suspend CoroutineScope.() -> Unit =
    {
        try {
            if (edit.lineKind == "packaging") {
                val resp = inventoryApi.setPackagingQty(q)
                resp.session?.let { _session.value = it }
                _qtyEdit.value = null
                flashToast(
                    ToastTone.SUCCESS,
                    resp.message ?: "包装 $q 件"
                )
            } else {
                val resp = inventoryApi.setLineQty(saleId, edit.skuId, q, edit.lineKind)
                if (resp.sale != null) {
                    // 只替换手动行(保留订单行)
                    val keptOrder = if (_session.value.order_id != null) {
                        _localItems.value.filter { it.lineKind == "order" }
                    } else {
                        emptyList()
                    }
                    _localItems.value = keptOrder + saleItemsToLocal(resp.sale.items)
                } else {
                    loadDraftItems(saleId)
                }
                resp.session?.let { _session.value = it }
                _qtyEdit.value = null
                flashToast(
                    ToastTone.SUCCESS,
                    resp.message ?: if (q == 0) "已删行" else "已设 ×$q"
                )
            }
        } catch (e: Throwable) {
            flashToast(ToastTone.ERROR, e.message ?: "改件数失败")
        } finally {
            _busy.value = false
        }
    }
