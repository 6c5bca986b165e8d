/*
 * Serializable pickup-verification request; all fields default to null, so callers fill only those
 * they have.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class PickupVerifyReq(
    val token: String? = null,
    val pickup_code: String? = null,
    val order_id: Long? = null,
    val scan_raw: String? = null,
    /** 核销结算方式。 */
    val payment_settlement: String? = null,
)
