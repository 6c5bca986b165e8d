/*
 * Describes the outcome of routing a scanned code: an inventory result, an agent pairing, or a
 * pickup. Pairing and pickup each carry a success flag and a message.
 */
package com.kk.pda.scan

import com.kk.pda.data.ScanResult

// 扫码结果。
sealed class ScanRouteResult {
    data class Inventory(val result: ScanResult) : ScanRouteResult()
    data class Pair(
        val ok: Boolean,
        val pair: AgentPairInfo? = null,
        val message: String,
    ) : ScanRouteResult()
    data class Pickup(
        val ok: Boolean,
        val message: String,
        val orderNo: String = "",
        val orderId: Long? = null,
        val autoPrintReceipt: Boolean = false,
    ) : ScanRouteResult()
}
