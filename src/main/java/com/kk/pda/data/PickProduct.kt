package com.kk.pda.data

import kotlinx.serialization.Serializable

/**
 * Один товар; skus — варианты этого товара.
 */
@Serializable
data class PickProduct(
    val product_id: Long,
    val art_no: String = "",
    val name: String = "",
    val image_url: String? = null,
    val skus: List<PickSkuRow> = emptyList()
)
