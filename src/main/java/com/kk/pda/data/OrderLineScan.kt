/*
 * Holds one order line's product, SKU, quantity, price, stock and image details as a
 * kotlinx-serializable record.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding succeeds even when any key is absent.
 */
@Serializable
data class OrderLineScan(
    val order_item_id: Long? = null,
    val product_id: Long? = null,
    val sku_id: Long? = null,
    val product_name: String? = null,
    val color: String? = null,
    val size: String? = null,
    val qty: Int? = null,
    val picked: Int? = null,
    val unit_price: Double? = null,
    val subtotal: Double? = null,
    val stock: Int? = null,
    val image_url: String? = null,
    val sku_image_url: String? = null,
    val main_image_url: String? = null
)
