package com.kk.pda.ui

/** toast 的语气。 */
enum class ToastTone {
    SUCCESS,
    ERROR,
    WARN,
}
