/*
 * Supplies the Chinese troubleshooting text shown when the device cannot reach the PC agent or
 * print through it: a fixed checklist and one hint for each failure reason.
 */
package com.kk.pda.print

/** 连不上 KK搭档时的离线自助排障清单。 */
val agentOfflineChecklist = listOf(
    "PC KK搭档在运行，托盘「局域网打印」为开",
    "已扫 KKP 配对码（不是登录码）；绿点变黄时到 PC 托盘「打印机设置」对照三步",
    "PDA 与 PC 同一内网（勿访客网 / AP 隔离）；台式机有线时 PDA 须同路由器",
    "Windows 放行 TCP 9123；PC 本机能打标签 ≠ PDA 能通（标签走本机，PDA 走局域网）",
    "完整步骤：工作台 → 打印设置，或帮助 /help/print-assistant",
)

/** 把失败原因转成可操作的一句中文。 */
fun agentFailureHint(reason: AgentFailureReason, pair: AgentPair?): String = when (reason) {
    AgentFailureReason.NO_PAIR -> "未配对 KK搭档，小票不会自动打印"
    AgentFailureReason.UNAUTHORIZED -> "配对已失效（PC 可能重置了 token），请重新扫配对码"
    AgentFailureReason.TIMEOUT -> "连接 KK搭档超时。PC 托盘「打印机设置」对照「连不上 9123」三步"
    AgentFailureReason.OFFLINE ->
        "连不上 KK搭档 ${pair?.host ?: ""}:${pair?.port ?: ""}。PC 托盘「打印机设置」→ 连不上 9123 三步"
    AgentFailureReason.SERVER_ERROR -> "KK搭档打印出错，请在 PC 托盘为「小票」选择热敏打印机"
    AgentFailureReason.UNKNOWN -> "小票未打出，请检查 KK搭档"
}
