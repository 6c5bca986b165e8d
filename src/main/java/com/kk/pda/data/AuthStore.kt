/*
 * Keeps the access token and a per-install device id in one private SharedPreferences file, and
 * reads the claims of a JWT without verifying it. Writes use apply: the in-memory preferences
 * change at once and are saved to disk asynchronously.
 */
package com.kk.pda.data

import android.content.Context
import android.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * 登录凭证与设备号，用 SharedPreferences 存取。
 * JWT 载荷里读取的键：sub, username, user_type, merchant_id, user_id。
 */
object AuthStore {
    private const val PREFS = "kk_pda_auth"
    private const val KEY_TOKEN = "access_token"
    private const val KEY_DEVICE = "device_id"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun saveToken(ctx: Context, token: String) {
        prefs(ctx).edit().putString(KEY_TOKEN, token).apply()
    }

    fun loadToken(ctx: Context): String? = prefs(ctx).getString(KEY_TOKEN, null)

    fun clearToken(ctx: Context) {
        prefs(ctx).edit().remove(KEY_TOKEN).apply()
    }

    /** 首次调用时生成并保存，此后一直沿用。 */
    @Synchronized
    fun deviceId(ctx: Context): String {
        // Synchronized on the object, so two first calls cannot each generate and store a
        // different id.
        val p = prefs(ctx)
        p.getString(KEY_DEVICE, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        p.edit().putString(KEY_DEVICE, id).apply()
        return id
    }

    /** JWT 中段（Base64url JSON）；不是 JWT 时返回 null。不校验签名。 */
    fun decodePayload(token: String): JwtPayload? = runCatching {
        val parts = token.split('.')
        // A token with more or fewer than two dots is treated as not a JWT.
        if (parts.size != 3) return null
        val raw = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
        // A payload that is not a JSON object makes this cast throw, and runCatching turns that
        // into a null result.
        val o = Json.parseToJsonElement(raw) as JsonObject
        fun str(k: String) = (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
        // Non-numeric or missing claims give null here instead of failing the whole payload.
        fun num(k: String) = (o[k] as? JsonPrimitive)?.longOrNull
        JwtPayload(str("sub"), str("username"), str("user_type"), num("merchant_id"), num("user_id"))
    }.getOrNull()
}
