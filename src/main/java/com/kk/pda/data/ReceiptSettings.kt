/*
 * Holds receipt options as one serializable value; every field is nullable and defaults to null,
 * so any key missing from decoded input comes out as null.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

/**
 * Serialized key names are the property names exactly as written, underscores included.
 */
@Serializable
data class ReceiptSettings(
    val footer_text: String? = null,
    val show_mp_qr: Boolean? = null,
    val promo_text: String? = null,
    val line_mode: String? = null,
    val qty_unit: String? = null,
    val auto_print_after_verify: Boolean? = null,
    val packaging_fee_enabled: Boolean? = null,
    val packaging_fee_label: String? = null,
    val packaging_fee_basis: String? = null,
    val packaging_fee_per_pair: Double? = null,
    val packaging_fee_note: String? = null,
    val print_sku_image: Boolean? = null,
    val show_sku_image: Boolean? = null
)
