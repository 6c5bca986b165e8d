/*
 * Unlike the plain result handler, success sends onError(null), so a message from an earlier
 * failed attempt disappears.
 */
package com.kk.pda.ui

/** 密码登录成功时清除错误：结束 loading，并按结果设置或清除错误。 */
private class PasswordTabResultHandlerClearError(
    private val onLoading: (Boolean) -> Unit,
    private val onError: (String?) -> Unit
) : Function2<Boolean, String?, Unit> {
    override fun invoke(success: Boolean, error: String?) {
        onLoading(false)
        if (!success) onError(error) else onError(null)
    }
}
