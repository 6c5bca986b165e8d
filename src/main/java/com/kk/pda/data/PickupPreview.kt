/*
 * Models a pickup order preview decoded by kotlinx.serialization, with property names used as the
 * serialized keys.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

/**
 * Only order_id, order_no and status must be present in input; missing fields use their defaults.
 */
@Serializable
data class PickupPreview(
    val order_id: Long,
    val order_no: String,
    val status: String,
    val buyer_company: String? = null,
    val pickup_code: String? = null,
    val pickup_time: String? = null,
    val total_amount: Double = 0.0,
    val already_verified: Boolean = false,
    val pickup_verified_at: String? = null,
    val expired: Boolean = false,
    val can_verify: Boolean = false,
    val payload_settlement: String? = null,
)
