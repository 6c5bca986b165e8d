package com.kk.pda.print

/** 一次 KKP 配对（host:port + token）。 */
data class AgentPair(val host: String, val port: Int, val token: String) {
    val url: String get() = "http://$host:$port"
}
