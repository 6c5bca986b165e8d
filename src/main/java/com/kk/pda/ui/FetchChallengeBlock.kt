/*
 * Fetches a registration challenge and passes the callback either the response and null, or null
 * and the exception's message, with a default text when that message is null.
 */
package com.kk.pda.ui

import com.kk.pda.data.ApiException
import com.kk.pda.data.RegisterChallengeResp
import kotlinx.coroutines.CoroutineScope

private fun PdaViewModel.fetchChallengeBlock(
    onResult: (RegisterChallengeResp?, String?) -> Unit,
): suspend CoroutineScope.() -> Unit =
    {
        try {
            val resp = authApi.fetchRegisterChallenge()
            onResult(resp, null)
        } catch (e: Throwable) {
            onResult(null, (e as? ApiException)?.message ?: (e.message ?: "获取验证题失败"))
        }
    }
