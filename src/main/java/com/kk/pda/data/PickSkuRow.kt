/*
 * Serializable SKU row where decoding needs only sku_id, and any absent field takes its default.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class PickSkuRow(
    val sku_id: Long,
    val color: String = "",
    val size: String = "",
    val stock: Int = 0,
    val image_url: String? = null,
    val sort_order: Int = 0,
)
