/*
 * Holds the server's reply to settling a platform order.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so a reply missing any key still decodes.
 */
@Serializable
data class SettlePlatformOrderResp(
    val action: String? = null,
    val ok: Boolean? = null,
    val already_verified: Boolean? = null,
    val order_id: Long? = null,
    val order_no: String? = null,
    val pay_status: String? = null,
    val auto_print_receipt: Boolean? = null,
    val message: String? = null,
    val session: InventorySession? = null,
)
