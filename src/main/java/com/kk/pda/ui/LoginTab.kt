package com.kk.pda.ui

/** 登录 Tab：密码登录 / 短信登录 / 扫码登录 */
enum class LoginTab {
    /**
     * Reordering constants changes their ordinal values and entries order.
     */
    PASSWORD,  // 账号密码登录
    SMS,       // 短信验证码登录
    SCAN        // 扫码登录
}
