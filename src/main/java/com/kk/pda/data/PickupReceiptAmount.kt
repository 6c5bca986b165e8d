/*
 * Carries pickup receipt amounts as serializable data, and every field has a default.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to 0.0 totals or to null for the optional fields.
 */
@Serializable
data class PickupReceiptAmount(
    val ship_total: Double = 0.0,
    val return_total: Double = 0.0,
    val return_qty: Int? = null,
    val packaging_fee: Double? = null,
    val net_total: Double = 0.0,
    val packaging_fee_enabled: Boolean? = null,
    val packaging_fee_label: String? = null,
    val packaging_fee_per_pair: Double? = null,
    val packaging_fee_note: String? = null,
)
