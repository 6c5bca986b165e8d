package com.kk.pda.print

/** 打印失败的归因，用来给出可操作的修复指引。 */
enum class AgentFailureReason {
    NO_PAIR,      // 未配对
    OFFLINE,      // 连不上 KK搭档（网络/代理/未启动）
    UNAUTHORIZED, // 配对失效（PC 侧重置了 token）
    SERVER_ERROR, // KK搭档收到请求但打印失败（热敏未选/打不出）
    TIMEOUT,
    /**
     * Also the default reason of AgentPrintResult when a failure gives no cause.
     */
    UNKNOWN,
}
