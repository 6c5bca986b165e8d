package com.kk.pda.print

// 入库小票的一行：品名、附加信息和数量。
data class InboundSlipLine(
    val title: String,
    val meta: String,
    val qty: Int,
)
