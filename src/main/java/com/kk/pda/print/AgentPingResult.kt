package com.kk.pda.print

/** 连通性自检结果。 */
data class AgentPingResult(val ok: Boolean, val reason: AgentFailureReason = AgentFailureReason.OFFLINE)
