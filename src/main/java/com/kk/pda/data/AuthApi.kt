/*
 * Wraps the auth endpoints as suspend calls over ApiClient. Each method serializes a request model
 * with api.json when it has a body, sends it through api.exec with a method, a path, an auth flag
 * and the same base string, then decodes the raw reply into a response model. Only me and
 * createHandoff pass auth = true. createHandoff issues a ticket under an authenticated session,
 * and redeemHandoff exchanges that ticket with auth = false.
 */
package com.kk.pda.data

import kotlinx.serialization.json.JsonObject

class AuthApi(private val api: ApiClient) {
  suspend fun login(username: String, password: String): LoginResp {
    val body = api.json.encodeToString(LoginReq.serializer(), LoginReq(username, password))
    val raw = api.exec("POST", "/auth/login", body, auth = false, "https://pda.example/api")
    return api.json.decodeFromString(LoginResp.serializer(), raw)
  }

  suspend fun sendSmsCode(phone: String, challengeId: String? = null, captcha: String? = null) {
    // The second field is always the literal "login". A null challengeId or captcha is passed
    // through unchanged.
    val body = api.json.encodeToString(SendCodeReq.serializer(), SendCodeReq(phone, "login", challengeId, captcha))
    val raw = api.exec("POST", "/auth/send-code", body, auth = false, "https://pda.example/api")
    // The result is discarded. Decoding only makes a reply that is not a JSON object throw instead
    // of returning normally.
    api.json.decodeFromString(JsonObject.serializer(), raw)
  }

  suspend fun fetchRegisterChallenge(): RegisterChallengeResp {
    val raw = api.exec("GET", "/auth/register-challenge", null, auth = false, "https://pda.example/api")
    return api.json.decodeFromString(RegisterChallengeResp.serializer(), raw)
  }

  suspend fun phoneLogin(phone: String, code: String, challengeId: String? = null, captcha: String? = null): LoginResp {
    val body = api.json.encodeToString(
      PhoneLoginReq.serializer(),
      PhoneLoginReq(phone = phone, code = code, challenge_id = challengeId, captcha = captcha)
    )
    val raw = api.exec("POST", "/auth/phone-login", body, auth = false, "https://pda.example/api")
    return api.json.decodeFromString(LoginResp.serializer(), raw)
  }

  suspend fun me(): MeResp {
    val raw = api.exec("GET", "/auth/me", null, auth = true, "https://pda.example/api")
    return api.json.decodeFromString(MeResp.serializer(), raw)
  }

  suspend fun createHandoff(): HandoffCreateResp {
    // Sends the literal "{}" as the body rather than null, unlike the GET calls.
    val raw = api.exec("POST", "/auth/pda-handoff/create", "{}", auth = true, "https://pda.example/api")
    return api.json.decodeFromString(HandoffCreateResp.serializer(), raw)
  }

  suspend fun redeemHandoff(ticket: String): HandoffRedeemResp {
    val body = api.json.encodeToString(HandoffRedeemReq.serializer(), HandoffRedeemReq(ticket))
    val raw = api.exec("POST", "/auth/pda-handoff/redeem", body, auth = false, "https://pda.example/api")
    return api.json.decodeFromString(HandoffRedeemResp.serializer(), raw)
  }
}
