/*
 * Serializable request pairing one product SKU id with a quantity.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class PickReq(
    val product_sku_id: Long,
    val qty: Int
)
