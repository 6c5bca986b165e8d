/*
 * Holds one offline sale line for kotlinx serialization; only id and qty must be present when
 * decoding, as every other field has a default.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

/**
 * Keys are the snake_case property names as written, and subtotal is stored as given rather than
 * derived from qty and unit_price.
 */
@Serializable
data class OfflineSaleItem(
    val id: Long,
    val product_sku_id: Long? = null,
    val line_kind: String? = null,
    val art_no: String? = null,
    val product_code: String? = null,
    val product_name: String? = null,
    val color: String? = null,
    val size: String? = null,
    val qty: Int,
    val unit_price: Double = 0.0,
    val subtotal: Double = 0.0,
    val scan_code: String? = null,
    val image_url: String? = null,
)
