/*
 * Serializable reply after setting a line quantity; every field defaults to null, so missing keys
 * still decode.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class SetLineQtyResp(
    val action: String? = null,
    val line_qty: Int? = null,
    val line_kind: String? = null,
    val message: String? = null,
    val session: InventorySession? = null,
    val sale: OfflineSale? = null,
    val sku: ScanSku? = null,
)
