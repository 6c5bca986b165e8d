/*
 * Loads a newly fetched captcha challenge into the SMS tab and empties the typed answer, so an old
 * answer is not sent with a new question.
 */
package com.kk.pda.ui

import androidx.compose.runtime.MutableState
import com.kk.pda.data.RegisterChallengeResp

/** 刷新图形验证码：回填新的 challenge 并清空输入。 */
private class SmsTabCaptchaResetHandler(
    private val challengeId: MutableState<String?>,
    private val challengeQuestion: MutableState<String?>,
    private val captchaInput: MutableState<String>
) : Function2<RegisterChallengeResp?, String?, Unit> {
    override fun invoke(resp: RegisterChallengeResp?, error: String?) {
        // A null response or a response with captcha disabled returns early and leaves all three
        // states as they were.
        if (resp == null || !resp.send_code_captcha_enabled) return
        challengeId.value = resp.challenge_id
        challengeQuestion.value = resp.question
        captchaInput.value = ""
    }
}
