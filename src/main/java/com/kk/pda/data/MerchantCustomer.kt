/*
 * Models one merchant customer record for kotlinx serialization; only id is required, and every
 * other field falls back to null when missing.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

/**
 * Serialized keys match the snake_case property names exactly.
 */
@Serializable
data class MerchantCustomer(
    val id: Long,
    val buyer_id: Long? = null,
    val buyer_company: String? = null,
    val buyer_username: String? = null,
    val display_name: String? = null,
    val contact_phone: String? = null,
    val is_offline: Boolean? = null,
    val is_walk_in: Boolean? = null,
    val scan_code: String? = null,
    val tier_name: String? = null,
    val alias: String? = null,
    val order_count: Int? = null,
    val offline_sale_count: Int? = null,
    val last_order_at: String? = null,
)
