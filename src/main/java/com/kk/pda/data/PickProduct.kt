package com.kk.pda.data

import kotlinx.serialization.Serializable

/**
 * 一件商品；skus 是它的各个规格。
 */
@Serializable
data class PickProduct(
    val product_id: Long,
    val art_no: String = "",
    val name: String = "",
    val image_url: String? = null,
    val skus: List<PickSkuRow> = emptyList()
)
