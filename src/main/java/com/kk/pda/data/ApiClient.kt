/*
 * Sends requests to the backend on the IO dispatcher through one shared OkHttp client. exec builds
 * the URL from the base plus the path, where the kk.api.base system property may replace the base.
 * It adds the device id header and, when asked, a bearer token, then returns the body text on
 * success. On a non-2xx status, errorMessage takes a string detail or message field from the body.
 * If there is none it uses the raw text, and if that is blank it uses "HTTP <code>".
 */
package com.kk.pda.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 后端 HTTP 客户端：token 与 device id 每次请求时现取。
 * 非 2xx 抛 [ApiException]（服务器 JSON 的 detail / message，否则原文）。
 */
class ApiClient(
    private val getAuth: () -> String?,
    private val getDeviceId: () -> String,
) {
    val json = Json { ignoreUnknownKeys = true }

    suspend fun exec(method: String, path: String, body: String?, auth: Boolean, baseUrl: String): String =
        withContext(Dispatchers.IO) {
            val rb = Request.Builder()
                .url(base(baseUrl).trimEnd('/') + path)
                .method(method, body?.toRequestBody(JSON_TYPE))
                .header("X-Device-Id", getDeviceId())
            // A null or blank token sends no Authorization header at all, rather than an empty
            // Bearer value.
            if (auth) getAuth()?.takeIf { it.isNotBlank() }?.let { rb.header("Authorization", "Bearer $it") }
            http.newCall(rb.build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw ApiException(resp.code, errorMessage(text) ?: "HTTP ${resp.code}")
                text
            }
        }

    private fun errorMessage(text: String): String? {
        // A non-JSON or non-object body gives null here, so the lookup falls through to the raw
        // text. For example, {"detail":"bad"} gives "bad", while {"detail":5} returns the whole
        // raw body.
        val obj = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        val msg = listOf("detail", "message").firstNotNullOfOrNull { k -> (obj?.get(k) as? JsonPrimitive)?.takeIf { it.isString }?.content }
        return (msg ?: text).takeIf { it.isNotBlank() }
    }

    companion object {
        /** 系统属性 kk.api.base 非空时替换代码里写的 base（指向本机的替身服务）。 */
        fun base(given: String): String = System.getProperty("kk.api.base")?.takeIf { it.isNotBlank() } ?: given

        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * Lazy and held in the companion, so every ApiClient and AppUpdateChecker.downloadApk
         * share one client and its connection pool.
         */
        internal val http: OkHttpClient by lazy {
            OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
        }
    }
}
