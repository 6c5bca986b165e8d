package com.kk.pda.data

import kotlinx.serialization.Serializable

/**
 * 提货交接凭证 DTO。
 */
@Serializable
data class PickupReceipt(
    val order_id: Long,
    val order_no: String,
    val short_code: String? = null,
    val buyer_company: String? = null,
    val pickup_code: String? = null,
    val pickup_verified_at: String? = null,
    val pay_status: String = "unpaid",
    val settlement_label: String = "",
    val total_amount: Double = 0.0,
    val total_qty: Int = 0,
    val ship_lines: List<PickupReceiptLine> = emptyList(),
    val return_lines: List<PickupReceiptLine> = emptyList(),
    val amount_summary: PickupReceiptAmount = PickupReceiptAmount(),
    val open_credit: Double? = null,
    val merchant: PickupReceiptMerchant = PickupReceiptMerchant(),
    val receipt_settings: ReceiptSettings? = null,
)
