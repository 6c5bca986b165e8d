/*
 * Outcome of one print attempt; failures default to UNKNOWN with an empty message.
 */
package com.kk.pda.print

data class AgentPrintResult(
    val ok: Boolean,
    val reason: AgentFailureReason = AgentFailureReason.UNKNOWN,
    val message: String = "",
)
