package com.kk.pda.ui

/** 改数量时的状态。 */
data class QtyEditState(
    val skuId: Long,
    val lineKind: String,
    val name: String,
    val color: String?,
    val size: String?,
    val qty: Int,
)
