package com.kk.pda.ui

/** 一条 toast 的语气和文字。 */
data class ToastState(
    val tone: ToastTone,
    val text: String,
)
