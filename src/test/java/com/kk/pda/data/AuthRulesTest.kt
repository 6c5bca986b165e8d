/*
 * Checks auth helpers. It decodes JWT payloads through AuthStore, sorts login error text into
 * LoginErrorKind, and translates known English server errors into Chinese while leaving other text
 * as it is.
 */
package com.kk.pda.data

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    /**
     * URL-safe Base64 without padding or line breaks, the encoding JWT segments use, so the tokens
     * below have the real shape.
     */
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    @Test fun decodePayloadReadsJwtMiddleAndRejectsBrokenTokens() {
        val token = b64("""{"alg":"HS256"}""") + "." +
            b64("""{"sub":"3","username":"店长","user_type":"merchant","merchant_id":7,"user_id":3}""") + ".sig"
        assertEquals(JwtPayload("3", "店长", "merchant", 7, 3), AuthStore.decodePayload(token))
        // Three rejected shapes: no dots at all, a middle part that is not Base64, and a middle
        // part that decodes to a JSON array instead of an object.
        assertNull(AuthStore.decodePayload("not-a-jwt"))
        assertNull(AuthStore.decodePayload("a.%%%.c"))
        assertNull(AuthStore.decodePayload("a." + b64("[1,2]") + ".c"))
    }

    @Test fun classifyLoginErrorByTopic() {
        assertEquals(LoginErrorKind.CAPTCHA, classifyLoginError("图形验证码错误").kind)
        assertEquals(LoginErrorKind.CAPTCHA, classifyLoginError("人机校验未通过").kind)
        // The input has spaces around it but the expected message does not, so the classifier
        // trims what it is given.
        assertEquals(ClassifiedLoginError(LoginErrorKind.SMS_CODE, "验证码错误或已过期"), classifyLoginError(" 验证码错误或已过期 "))
        assertEquals(LoginErrorKind.UNKNOWN, classifyLoginError("账号已停用").kind)
    }

    @Test fun localizeAuthErrorTranslatesKnownAndKeepsTheRest() {
        assertEquals("登录已失效，请重新登录", localizeAuthError("Not authenticated"))
        assertEquals("账号或密码错误", localizeAuthError("Incorrect username or password"))
        // A connection failure is mapped to the network message, while text with no known match,
        // such as 未找到货码 X1, comes back unchanged.
        assertEquals("网络异常，请检查网络后重试", localizeAuthError("Failed to connect to /10.0.0.1:443"))
        assertEquals("未找到货码 X1", localizeAuthError("未找到货码 X1"))
    }
}
