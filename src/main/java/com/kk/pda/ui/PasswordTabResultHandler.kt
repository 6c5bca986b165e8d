/*
 * Reports a password-login outcome through two callbacks, always sending loading false before any
 * error, and leaving the error alone on success.
 */
package com.kk.pda.ui

/** 密码登录结果回调：结束 loading，失败时回传错误。 */
private class PasswordTabResultHandler(
    private val onLoading: (Boolean) -> Unit,
    private val onError: (String?) -> Unit
) : Function2<Boolean, String?, Unit> {
    override fun invoke(success: Boolean, error: String?) {
        onLoading(false)
        if (!success) onError(error)
    }
}
