/*
 * Turns raw backend or network error text into Chinese user messages, and sorts it by the login
 * field it belongs to. Both functions match substrings of the lowercased text, and the first
 * matching branch wins.
 */
package com.kk.pda.data

/**
 * 把后端 / 网络层的英文报错换成中文提示；认不出的原样返回（中文业务消息照常透传）。
 */
fun localizeAuthError(raw: String): String {
    val m = raw.lowercase()
    return when {
        listOf("not authenticated", "could not validate credentials", "invalid token", "token expired", "signature has expired")
            .any { it in m } -> "登录已失效，请重新登录"
        listOf("incorrect username or password", "invalid credentials", "invalid username or password")
            .any { it in m } -> "账号或密码错误"
        listOf("failed to connect", "unable to resolve host", "timeout", "timed out", "connection refused")
            .any { it in m } -> "网络异常，请检查网络后重试"
        else -> raw
    }
}

/**
 * 按消息内容归到登录页的字段：人机校验题（captcha / challenge / 人机 / 验证题 / 图形验证）→ CAPTCHA，
 * 短信验证码（验证码 / 短信 / sms / code）→ SMS_CODE，其余 UNKNOWN。先判 CAPTCHA（"图形验证码"也含"验证码"）。
 */
fun classifyLoginError(raw: String): ClassifiedLoginError {
    val m = raw.lowercase()
    val kind = when {
        listOf("captcha", "challenge", "人机", "验证题", "图形验证").any { it in m } -> LoginErrorKind.CAPTCHA
        // The bare "code" matches any message containing that word. For example, "Invalid code"
        // becomes SMS_CODE unless a CAPTCHA word also appears.
        listOf("验证码", "短信", "sms", "code").any { it in m } -> LoginErrorKind.SMS_CODE
        else -> LoginErrorKind.UNKNOWN
    }
    // Only the returned message is trimmed; the kind was matched on the untrimmed text.
    return ClassifiedLoginError(kind, raw.trim())
}
