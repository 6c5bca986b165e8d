/*
 * Serializable request body pairing a product SKU id with a quantity and an optional line kind.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class SetLineQtyReq(
    val product_sku_id: Long,
    val qty: Int,
    val line_kind: String? = null,
)
