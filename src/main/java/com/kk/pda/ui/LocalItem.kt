/*
 * A SKU line with quantity, where price, subtotal, image and article number default to null.
 */
package com.kk.pda.ui

data class LocalItem(val skuId: Long, val lineKind: String, val name: String,
    val color: String?, val size: String?, val qty: Int,
    val unitPrice: Double? = null, val subtotal: Double? = null,
    val imageUrl: String? = null, val artNo: String? = null)
