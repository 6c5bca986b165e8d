/*
 * Holds one offline sale with its items, totals and shop details for kotlinx.serialization;
 * defaulted fields let payloads that lack those keys still decode.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

/**
 * Only id, sale_no and scan_code have no defaults, so every payload must carry them.
 */
@Serializable
data class OfflineSale(
    val id: Long,
    val sale_no: String,
    val short_code: String? = null,
    val display_no: String? = null,
    val scan_code: String,
    val customer_id: Long = 0,
    val customer_name: String? = null,
    val status: String = "draft",
    val pay_status: String = "unpaid",
    val total_amount: Double = 0.0,
    val ship_total: Double? = null,
    val return_total: Double? = null,
    val return_qty: Int? = null,
    val packaging_qty: Int? = null,
    val packaging_fee: Double? = null,
    val open_credit: Double? = null,
    val completed_at: String? = null,
    val shop_name: String? = null,
    val shop_username: String? = null,
    val shop_avatar: String? = null,
    val receipt_settings: ReceiptSettings? = null,
    val items: List<OfflineSaleItem> = emptyList(),
    val im_sent: Boolean? = null,
    val im_skip_reason: String? = null,
    val thread_id: String? = null,
) {
    /**
     * Returns display_no, else short_code, else sale_no; only null falls through, so an empty
     * string counts as present.
     */
    fun getDisplayNo(): String = display_no ?: short_code ?: sale_no
}
