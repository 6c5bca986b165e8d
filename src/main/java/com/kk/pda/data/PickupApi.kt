/*
 * Wraps the merchant pickup endpoints: a preview looked up by scanned token or code, a verify
 * POST, and a receipt fetch. Each call sends its request through api.exec with the same base URL
 * and flag, then decodes the response text with api.json into the matching type. The preview comes
 * first, and verify follows once it is confirmed.
 */
package com.kk.pda.data

// ════════════════════════════════════════════════════════
//  /orders/merchant/pickup/* — 自取核销
// ════════════════════════════════════════════════════════
/**
 * 自取订单 API.
 */
class PickupApi(private val api: ApiClient) {

    /**
     * 扫描后调用 — GET 查询参数 `t` 或 `code`. 返回 preview, 供确认后再 [verify].
     */
    suspend fun preview(raw: String?, code: String?): PickupPreview {
        // If both inputs are null or blank, the query stays empty and the path ends in a bare "?".
        val q = StringBuilder()
        // Encoding keeps '&' or '=' inside the scanned text from splitting the query, so "a&b" is
        // sent as "a%26b".
        if (!raw.isNullOrBlank()) q.append("t=").append(java.net.URLEncoder.encode(raw, "UTF-8"))
        if (!code.isNullOrBlank()) {
            // 两个参数都有时需要分隔符
            if (q.isNotEmpty()) q.append('&')
            q.append("code=").append(java.net.URLEncoder.encode(code, "UTF-8"))
        }
        val s = api.exec("GET", "/orders/merchant/pickup/preview?${q}", null, true, "https://api.example/api")
        return api.json.decodeFromString(PickupPreview.serializer(), s)
    }

    /**
     * 最终核销.
     */
    suspend fun verify(req: PickupVerifyReq): PickupVerifyResp {
        val body = api.json.encodeToString(PickupVerifyReq.serializer(), req)
        val s = api.exec("POST", "/orders/merchant/pickup/verify", body, true, "https://api.example/api")
        return api.json.decodeFromString(PickupVerifyResp.serializer(), s)
    }

    /**
     * 获取订单的自取小票.
     */
    suspend fun receipt(orderId: Long): PickupReceipt {
        // The numeric orderId goes straight into the path and needs no encoding.
        val s = api.exec("GET", "/orders/merchant/pickup/$orderId/receipt", null, true, "https://api.example/api")
        return api.json.decodeFromString(PickupReceipt.serializer(), s)
    }
}
