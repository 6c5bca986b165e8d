package com.kk.pda.data

import kotlinx.serialization.Serializable

/**
 * 发码请求：必填 `target`；`purpose` 默认为 "login"；
 * `challenge_id` / `captcha` 可选，缺省为 null。
 */
@Serializable
data class SendCodeReq(
    val target: String,
    val purpose: String = "login",
    val challenge_id: String? = null,
    val captcha: String? = null,
)
