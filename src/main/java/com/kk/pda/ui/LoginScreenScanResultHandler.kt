/*
 * Resolves a scan-login attempt by writing its outcome into shared Compose state.
 */
package com.kk.pda.ui

import androidx.compose.runtime.MutableState

/** 扫码登录结果：显式 invoke() 回调，更新 loading 与错误。 */
private class LoginScreenScanResultHandler(
    private val loading: MutableState<Boolean>,
    private val codeError: MutableState<String?>
) : Function2<Boolean, String?, Unit> {
    override fun invoke(success: Boolean, error: String?) {
        loading.value = false
        // On success codeError keeps any earlier message, because it is only assigned on failure.
        if (!success) codeError.value = error
    }
}
