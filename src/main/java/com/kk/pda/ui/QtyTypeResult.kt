package com.kk.pda.ui

/** 改数输入过滤的结果。 */
sealed class QtyTypeResult {
    /** 接受：显示 [value]。 */
    data class Accept(
        val value: String,
    ) : QtyTypeResult()

    /** 整串拒绝：回退到 [revertTo]。 */
    data class Reject(
        val revertTo: String,
    ) : QtyTypeResult()
}
