/*
 * Holds the decoded result of a pickup verification, with order identity, status and a
 * receipt-print flag.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts a payload that omits any key.
 */
@Serializable
data class PickupVerifyResp(
    val ok: Boolean = false,
    val already_verified: Boolean = false,
    val message: String = "",
    val order_no: String = "",
    val order_id: Long? = null,
    val status: String = "",
    val pay_status: String? = null,
    val auto_print_receipt: Boolean? = null
)
