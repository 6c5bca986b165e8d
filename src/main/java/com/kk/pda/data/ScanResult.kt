/*
 * A kotlinx-serialization data class whose fields are all nullable and default to null, so a
 * decoded payload may omit any key and readers must null-check each value before use.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class ScanResult(
    val action: String? = null,
    val message: String? = null,
    val session: InventorySession? = null,
    val sku: ScanSku? = null,
    val picked: Int? = null,
    val qty: Int? = null,
    val balance_after: Double? = null,
    val sale_no: String? = null,
    val line_qty: Int? = null,
    val line_kind: String? = null,
    val offline_sale_id: Long? = null,
    val order_id: Long? = null,
    val order_no: String? = null,
    val auto_print_receipt: Boolean? = null,
    val line_count: Int? = null,
    val order_lines: List<OrderLineScan>? = null,
    val short_count: Int? = null,
)
