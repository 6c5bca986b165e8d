package com.kk.pda.print

import kotlinx.serialization.Serializable

// 打印请求体。
@Serializable
data class PrintRequest(
    val html: String,
    val scene: String = "receipt",
    val paper: String = "thermal72",

    val title: String = "",
    val silent: Boolean = true,
    val token: String,
)
