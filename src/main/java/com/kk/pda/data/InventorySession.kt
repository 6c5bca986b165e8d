/*
 * Holds one serializable snapshot of a scanning session: a mode string that defaults to "idle",
 * plus nullable fields for an order, an offline sale, packaging fees, a receipt slip and the
 * customer. Every property has a default, so a JSON object that lacks keys still decodes. The two
 * SerialName properties map snake_case keys onto camelCase names. eMode derives the typed mode
 * from the raw string.
 */
package com.kk.pda.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InventorySession(
    val mode: String = "idle",
    val order_id: Long? = null,
    val order_no: String? = null,
    val order_scan_code: String? = null,
    val order_status: String? = null,

    val offline_sale_id: Long? = null,
    val offline_sale_no: String? = null,
    val offline_sale_display_no: String? = null,
    val offline_scan_code: String? = null,
    val offline_sale_status: String? = null,
    @SerialName("offline_sale_total_amount") val offlineSaleTotalAmount: Double? = null,
    @SerialName("offline_sale_item_count") val offlineSaleItemCount: Int? = null,

    val packaging_fee_enabled: Boolean? = null,
    val packaging_fee_basis: String? = null,
    val packaging_fee_label: String? = null,
    val packaging_fee_per_pair: Double? = null,
    val packaging_scan_code: String? = null,
    val packaging_qty: Int? = null,
    val packaging_bill_qty: Int? = null,
    val packaging_fee: Double? = null,
    val receipt_visit_slip: String? = null,
    val customer_buyer_id: Long? = null,
    val customer_id: Long? = null,
    val customer_name: String? = null,
    val customer_scan_code: String? = null,
    val customer_is_walk_in: Boolean? = null,
    val updated_at: String? = null
) {
    /**
     * A getter with no backing field, so it is not serialized; InventoryMode.from reruns on each
     * access against the current mode string.
     */
    val eMode: InventoryMode get() = InventoryMode.from(mode)
}
