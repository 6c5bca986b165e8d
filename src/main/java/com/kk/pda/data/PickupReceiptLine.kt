/*
 * Holds one serializable pickup receipt line; every field has a default, so absent keys still
 * decode.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, keeping a missing price or short quantity distinct from zero.
 */
@Serializable
data class PickupReceiptLine(
    val art_no: String = "",
    val product_name: String? = null,
    val color: String = "",
    val size: String = "",
    val qty: Int = 0,
    val unit_price: Double? = null,
    val subtotal: Double = 0.0,
    val short_qty: Int? = null,
)
