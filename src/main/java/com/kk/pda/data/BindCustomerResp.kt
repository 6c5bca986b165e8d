/*
 * Serializable bind-customer response; every field is nullable and defaults to null, so JSON
 * lacking any key still decodes.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class BindCustomerResp(
    val action: String? = null,
    val session: InventorySession? = null,
    val scan_code: String? = null,
    val message: String? = null
)
