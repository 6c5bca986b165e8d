package com.kk.pda.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.kk.pda.CrashReporter
import com.kk.pda.data.InventoryApi
import com.kk.pda.data.InventorySession
import com.kk.pda.data.OfflineSale
import com.kk.pda.data.OfflineSaleItem
import com.kk.pda.data.PickupApi
import com.kk.pda.data.PickupReceipt
import com.kk.pda.data.ScanResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class PdaViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var inventoryApi: InventoryApi
    private lateinit var pickupApi: PickupApi

    private val _session = MutableStateFlow(InventorySession())
    val session: StateFlow<InventorySession> = _session
    val qty: StateFlow<String> = MutableStateFlow("")

    private val _localItems = MutableStateFlow<List<LocalItem>>(emptyList())
    private val _inboundItems = MutableStateFlow<List<LocalItem>>(emptyList())

    private suspend fun handleInventory(result: ScanResult, scanQty: Int) {
        result.session?.let { _session.value = it }
        // bind_order replaces the whole local list, dropping any sale or return lines already
        // there.
        if (result.action == "bind_order" && !result.order_lines.isNullOrEmpty()) {
            // 无 sku 的订单行用负的 order_item_id（或行号）占位
            _localItems.value = result.order_lines.mapIndexed { i, line ->
                LocalItem(
                    skuId = line.sku_id ?: -(line.order_item_id ?: (i + 1).toLong()),
                    lineKind = "order",
                    productName = line.product_name ?: "行${i + 1}",
                    color = line.color,
                    size = line.size,
                    qty = (line.qty ?: 0).coerceAtLeast(0),
                    unitPrice = line.unit_price,
                    subtotal = line.subtotal,
                    imageUrl = line.image_url ?: line.sku_image_url ?: line.main_image_url
                )
            }
        }
        val sku = result.sku
        val lineQty = result.line_qty
        var inboundLineQty: Int? = null
        if (result.action == "stock_in" && sku != null) {
            // 入库：同 SKU 累加数量
            val addQty = maxOf(1, scanQty)
            val name = sku.product_name ?: sku.product_code ?: "SKU#${sku.sku_id}"
            val imageUrl = sku.image_url ?: sku.sku_image_url ?: sku.main_image_url
            _inboundItems.update { current ->
                val idx = current.indexOfFirst { item -> item.skuId == sku.sku_id }
                if (idx >= 0) {
                    current.toMutableList().also { list ->
                        val old = list[idx]
                        list[idx] = old.copy(
                            qty = old.qty + addQty,
                            imageUrl = old.imageUrl ?: imageUrl,
                            artNo = old.artNo ?: sku.art_no
                        )
                    }
                } else {
                    current + LocalItem(
                        skuId = sku.sku_id,
                        lineKind = "in",
                        productName = name,
                        color = sku.color,
                        size = sku.size,
                        qty = addQty,
                        imageUrl = imageUrl,
                        artNo = sku.art_no
                    )
                }
            }
            // Read after the update so the toast shows the SKU's accumulated inbound quantity, not
            // just this scan; stays null for any action other than stock_in.
            inboundLineQty = _inboundItems.value.firstOrNull { it.skuId == sku.sku_id }?.qty
        }
        // 出库 lineKind="sale"; 退货 lineKind="return"（line_kind 为 return 或 action 为 offline_sale_return_line）。
        // lineQty > 0 时以后端数量覆盖该行，否则移除该行。
        if (sku != null && lineQty != null && result.action != "stock_in") {
            val kind = if (result.line_kind == "return" || result.action == "offline_sale_return_line") "return" else "sale"
            val name = sku.product_name ?: sku.product_code ?: "SKU#${sku.sku_id}"
            _localItems.update { current ->
                if (lineQty > 0) {
                    // Match on both SKU and kind, so a sale line and a return line for the same
                    // SKU stay separate.
                    val idx = current.indexOfFirst { it.skuId == sku.sku_id && it.lineKind == kind }
                    if (idx >= 0) {
                        current.toMutableList().also { list ->
                            val old = list[idx]
                            val imageUrl = old.imageUrl ?: sku.image_url ?: sku.sku_image_url ?: sku.main_image_url
                            // The backend quantity replaces the local one rather than adding to
                            // it, so repeated scans never double-count.
                            list[idx] = old.copy(qty = lineQty, imageUrl = imageUrl)
                        }
                    } else {
                        val imageUrl = sku.image_url ?: sku.sku_image_url ?: sku.main_image_url
                        current + LocalItem(sku.sku_id, kind, name, sku.color, sku.size, lineQty, imageUrl = imageUrl)
                    }
                } else {
                    // Zero or negative lineQty removes only the line of this kind.
                    current.filterNot { it.skuId == sku.sku_id && it.lineKind == kind }
                }
            }
        }
        // Toast and feedback fire before the draft reload and receipt print, so they do not wait
        // on those calls.
        flashToast(ToastTone.SUCCESS, formatInventoryScanToast(result, scanQty, inboundLineQty))
        feedback(true)
        // 有内购草稿单时重新拉取草稿明细
        result.session?.offline_sale_id?.let { saleId ->
            loadDraftItems(saleId)
        }

        val orderId = result.order_id
        // Auto-print needs an order id and is skipped for bind_order, which loads the order onto
        // the device instead.
        if (result.action != "bind_order" && result.auto_print_receipt == true && orderId != null) {
            printPickupReceipt(orderId, result.order_no)
        }
    }

    /**
     * Any failure while fetching or printing is only logged, so a scan never fails because of the
     * receipt.
     */
    private suspend fun printPickupReceipt(orderId: Long, orderNo: String?) = try {
        val receipt = pickupApi.receipt(orderId)
        val bill = pickupReceiptToSale(receipt)
        val slip = "取货小票 ${receipt.short_code ?: receipt.order_no} · ${receipt.settlement_label}"
        printReceipt(saleForReceipt(bill), "取货小票 ${orderNo ?: receipt.order_no}", slip)
    } catch (e: Throwable) {
        pushLog(false, "取货小票失败：${e.message ?: "异常"}")
    }

    /**
     * Item ids are list positions starting at 0, and a missing unit price becomes 0.0.
     */
    private fun pickupReceiptToSale(receipt: PickupReceipt): OfflineSale {
        return OfflineSale(
            id = receipt.order_id,
            sale_no = receipt.order_no,
            short_code = receipt.short_code,
            label = receipt.short_code ?: receipt.order_no,
            qr_payload = "KKO:${receipt.order_no}",
            buyer = receipt.buyer_company,
            status = "completed",
            payment_status = receipt.pay_status,
            total_amount = receipt.total_amount,
            field_shipping_total = receipt.amount_summary.ship_total,
            field_return_total = receipt.amount_summary.return_total,
            return_qty_total = receipt.amount_summary.return_qty,
            packaging_fee = receipt.amount_summary.packaging_fee,
            open_credit = receipt.open_credit,
            merchant_name = receipt.merchant.company_name,
            staff_name = receipt.merchant.username,
            receipt_settings = receipt.receipt_settings,
            items = receipt.ship_lines.mapIndexed { index, line ->
                OfflineSaleItem(
                    id = index.toLong(),
                    line_kind = "sale",
                    art_no = line.art_no,
                    product_name = line.product_name,
                    color = line.color,
                    size = line.size,
                    qty = line.qty,
                    field_unit_price = line.unit_price ?: 0.0,
                    field_total = line.subtotal
                )
            }
        )
    }

    private suspend fun refreshSession(): InventorySession {
        // Auth failures propagate to the caller; any other failure keeps the current session,
        // which is then reassigned and sent to CrashReporter as if freshly loaded.
        val next = try {
            inventoryApi.getSession()
        } catch (e: Throwable) {
            if (isAuthFailure(e)) throw e
            _session.value
        }
        _session.value = next
        CrashReporter.updateMode(next.mode)
        return next
    }

}
