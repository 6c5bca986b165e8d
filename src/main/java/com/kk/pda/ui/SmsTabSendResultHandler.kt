/*
 * Applies the reply to a send-code request for SMS login.
 */
package com.kk.pda.ui

import androidx.compose.runtime.MutableState

/** 发送验证码结果：成功启动倒计时并清空输入。 */
private class SmsTabSendResultHandler(
    private val onError: (String?) -> Unit,
    private val sent: MutableState<Boolean>,
    private val countdown: MutableState<Int>,
    private val captchaInput: MutableState<String>
) : Function2<Boolean, String?, Unit> {
    override fun invoke(success: Boolean, error: String?) {
        // Success sets sent, starts countdown at 60, empties the captcha answer and clears the
        // error; failure only forwards the error and leaves sent and countdown unchanged.
        if (success) {
            sent.value = true
            countdown.value = 60
            captchaInput.value = ""
            onError(null)
        } else {
            onError(error)
        }
    }
}
