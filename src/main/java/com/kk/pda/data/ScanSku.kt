/*
 * Holds one SKU's identity, descriptive text, stock and image links as a serializable value.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

/**
 * Only sku_id must be present when decoding; any other missing field takes its null default.
 */
@Serializable
data class ScanSku(
    val sku_id: Long,
    val product_code: String? = null,
    val art_no: String? = null,
    val product_name: String? = null,
    val color: String? = null,
    val size: String? = null,
    val stock: Double? = null,
    val scan_code: String? = null,
    val image_url: String? = null,
    val sku_image_url: String? = null,
    val main_image_url: String? = null
)
