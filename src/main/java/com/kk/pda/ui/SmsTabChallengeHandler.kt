/*
 * Stores the result of a captcha-challenge request; an enabled challenge fills both fields.
 */
package com.kk.pda.ui

import androidx.compose.runtime.MutableState
import com.kk.pda.data.RegisterChallengeResp

/** 图形验证码拉取结果：回填 challengeId 与题目。 */
private class SmsTabChallengeHandler(
    private val challengeId: MutableState<String?>,
    private val challengeQuestion: MutableState<String?>
) : Function2<RegisterChallengeResp?, String?, Unit> {
    override fun invoke(resp: RegisterChallengeResp?, error: String?) {
        // Any error returns before touching state, so a failed fetch keeps the challenge already
        // shown.
        if (error != null) return
        if (resp != null && resp.send_code_captcha_enabled) {
            challengeId.value = resp.challenge_id
            challengeQuestion.value = resp.question
        } else {
            // A null response, or send_code_captcha_enabled=false, sets both challengeId and
            // challengeQuestion to null.
            challengeId.value = null
            challengeQuestion.value = null
        }
    }
}
