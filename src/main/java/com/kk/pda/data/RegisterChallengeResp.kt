package com.kk.pda.data

import kotlinx.serialization.Serializable

/** 注册挑战响应：服务端返回 challenge_id + question + expires_in */
@Serializable
data class RegisterChallengeResp(
    val challenge_id: String,
    val question: String,
    val expires_in: Int = 0,
    val captcha_enabled: Boolean = true,
    val login_captcha_enabled: Boolean = false,
    val send_code_captcha_enabled: Boolean = true,
)
