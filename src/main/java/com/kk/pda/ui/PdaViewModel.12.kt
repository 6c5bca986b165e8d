package com.kk.pda.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.kk.pda.data.ApiException
import com.kk.pda.data.AuthApi
import com.kk.pda.data.AuthStore
import com.kk.pda.data.RegisterChallengeResp
import com.kk.pda.data.localizeAuthError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PdaViewModel(
    app: Application,
    private val authApi: AuthApi
) : AndroidViewModel(app) {

    private val ctx = app.applicationContext

    private val _authed = MutableStateFlow(false)

    fun redeemHandoff(ticket: String, onResult: (Boolean, String?) -> Unit) {
        val t = ticket.trim()
        // A blank ticket fails at once on the caller's thread, with no network call; otherwise
        // onResult runs later from viewModelScope.
        if (t.isBlank()) return onResult(false, "请输入 ticket")
        viewModelScope.launch {
            try {
                val resp = authApi.redeemHandoff(t)
                persistAndVerifyLogin(resp.access_token)
                onResult(true, null)
            } catch (e: Throwable) {
                // Any failure, including one from persistAndVerifyLogin after the server accepted
                // the ticket, clears the stored token and the authed flag, so a failed redeem
                // leaves no partial login.
                AuthStore.clearToken(ctx)
                _authed.value = false
                val ex = e as? ApiException
                // The message comes from ApiException first, then any other throwable, then a
                // fixed fallback; only the login paths pass it through localizeAuthError.
                onResult(false, localizeAuthError(ex?.message ?: e.message ?: "兑换失败"))
            }
        }
    }

    fun sendSmsCode(
        phone: String,
        challengeId: String? = null,
        captcha: String? = null,
        onResult: (Boolean, String?) -> Unit
    ) {
        val p = phone.trim()
        // Eleven digits starting with 1 and then 3 to 9: 13812345678 passes, 12812345678 fails.
        if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) return onResult(false, "手机号格式不正确")
        viewModelScope.launch {
            try {
                authApi.sendSmsCode(p, challengeId = challengeId, captcha = captcha)
                onResult(true, null)
            } catch (e: Throwable) {
                val ex = e as? ApiException
                onResult(false, ex?.message ?: e.message ?: "发送失败")
            }
        }
    }

    fun fetchChallenge(onResult: (RegisterChallengeResp?, String?) -> Unit) {
        viewModelScope.launch {
            try { onResult(authApi.challenge(), null) } catch (e: Throwable) {
                val ex = e as? ApiException
                onResult(null, ex?.message ?: e.message ?: "网络异常")
            }
        }
    }

    fun phoneLogin(
        phone: String,
        code: String,
        challengeId: String? = null,
        captcha: String? = null,
        onResult: (Boolean, String?) -> Unit
    ) {
        val p = phone.trim()
        val c = code.trim()
        if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) return onResult(false, "手机号格式不正确")
        // A blank code is rejected before any request.
        if (c.isBlank()) return onResult(false, "请输入验证码")
        viewModelScope.launch {
            try {
                val resp = authApi.phoneLogin(p, c, challengeId = challengeId, captcha = captcha)
                persistAndVerifyLogin(resp.access_token)
                onResult(true, null)
            } catch (e: Throwable) {
                // Same cleanup as a failed redeem.
                AuthStore.clearToken(ctx)
                _authed.value = false
                val ex = e as? ApiException
                onResult(false, localizeAuthError(ex?.message ?: e.message ?: "登录失败"))
            }
        }
    }

}
