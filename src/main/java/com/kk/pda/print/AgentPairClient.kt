/*
 * Talks to the paired PC agent over the local network and turns every outcome into an optional
 * failure reason instead of an exception. ping and print both go through call. call runs on the IO
 * dispatcher and sends the pair's token as a bearer header. It classifies HTTP responses by status
 * code and then by an ok=false flag in a 2xx JSON body, and network exceptions by their type.
 */
package com.kk.pda.print

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit

/**
 * KK搭档（PC 打印代理）的局域网 HTTP 接口：`GET /ping` 自检，`POST /print` 推一张小票（PrintRequest JSON）。
 * 两者都带 `Authorization: Bearer <token>`；失败不抛异常，归因到 [AgentFailureReason]。
 */
class AgentPairClient {

    /**
     * The short connect timeout makes an unreachable PC fail quickly, while the longer read
     * timeout allows a slow reply.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * encodeDefaults sends every PrintRequest field, including ones left at their default values.
     */
    private val json = Json { encodeDefaults = true }

    suspend fun ping(pair: AgentPair): AgentPingResult {
        val (reason, _) = call(pair, "/ping", null)
        return if (reason == null) AgentPingResult(true) else AgentPingResult(false, reason)
    }

    suspend fun print(pair: AgentPair, req: PrintRequest): AgentPrintResult {
        val (reason, message) = call(pair, "/print", json.encodeToString(PrintRequest.serializer(), req))
        return if (reason == null) AgentPrintResult(true) else AgentPrintResult(false, reason, message)
    }

    /** 成功时 reason 为 null；否则给出原因与 KK搭档 / 网络层的说明。 */
    private suspend fun call(pair: AgentPair, path: String, body: String?): Pair<AgentFailureReason?, String> =
        withContext(Dispatchers.IO) {
            // Without a body the builder keeps its default GET, which is the method ping uses.
            val req = Request.Builder()
                .url(pair.url + path)
                .header("Authorization", "Bearer ${pair.token}")
                .apply { if (body != null) post(body.toRequestBody(JSON_TYPE)) }
                .build()
            try {
                http.newCall(req).execute().use { resp ->
                    val obj = runCatching { json.parseToJsonElement(resp.body?.string().orEmpty()).jsonObject }
                        .getOrNull()
                    // Unlike ApiClient, message is preferred over detail here. A body that is not
                    // a JSON object falls back to "HTTP <code>".
                    val message = ((obj?.get("message") ?: obj?.get("detail")) as? JsonPrimitive)?.contentOrNull
                        ?: "HTTP ${resp.code}"
                    when {
                        // Auth codes are checked before the 5xx and generic branches, so 401 and
                        // 403 always map to UNAUTHORIZED.
                        resp.code == 401 || resp.code == 403 -> AgentFailureReason.UNAUTHORIZED to message
                        resp.code >= 500 -> AgentFailureReason.SERVER_ERROR to message
                        !resp.isSuccessful -> AgentFailureReason.UNKNOWN to message
                        // 200 但 ok=false：KK搭档收下了请求却没打出
                        (obj?.get("ok") as? JsonPrimitive)?.booleanOrNull == false ->
                            AgentFailureReason.SERVER_ERROR to message
                        else -> null to ""
                    }
                }
            } catch (e: InterruptedIOException) {
                // Caught before IOException because OkHttp timeouts such as SocketTimeoutException
                // subclass InterruptedIOException, which itself extends IOException.
                AgentFailureReason.TIMEOUT to (e.message ?: "timeout")
            } catch (e: IOException) {
                // Any other I/O failure, such as a refused connection or an unknown host, counts
                // as OFFLINE.
                AgentFailureReason.OFFLINE to (e.message ?: e.javaClass.simpleName)
            }
        }

    private companion object {
        val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
