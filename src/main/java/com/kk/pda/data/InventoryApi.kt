/*
 * Wraps the inventory and picking HTTP endpoints as suspend calls. Each method serializes an
 * optional request object with the ApiClient's json, passes method, path, body and the fixed base
 * to api.exec, and decodes the reply into a typed model. Session calls return the updated session,
 * so callers can replace their copy with the result. Sale calls take a saleId in the path, and
 * scan and pick both return ScanResult. The class keeps no state of its own beyond the base
 * string.
 */
package com.kk.pda.data

import java.net.URLEncoder
import kotlin.text.Charsets

import kotlinx.serialization.decodeFromString

/**
 * 盘点/拣货 Merchant API。
 * 所有调用都走鉴权请求。
 */
class InventoryApi(private val api: ApiClient) {
    /**
     * Passed as the last argument of every exec call, so all paths here resolve against this one
     * base.
     */
    private val base = "https://pda.example/api"
    /**
     * A getter rather than a stored value, so every call reads api.json again and uses whatever
     * instance the client holds at that time.
     */
    private val json get() = api.json

    /**
     * Only the session field of the wrapper is returned. The same GET is reused as the fallback in
     * bindCustomer.
     */
    suspend fun getSession(): InventorySession =
        json.decodeFromString<SessionResp>(
            api.exec("GET", "/merchant/inventory/session", null, true, base)
        ).session

    /** 切到指定模式，返回更新后的 session。 */
    suspend fun setMode(mode: InventoryMode): InventorySession =
        json.decodeFromString<SessionResp>(
            api.exec("POST", "/merchant/inventory/session/mode",
                json.encodeToString(SetModeReq.serializer(), SetModeReq(mode.name)), true, base)
        ).session

    /**
     * Sends "{}" as the body, an empty JSON object rather than null, even though reset needs no
     * fields.
     */
    suspend fun reset(): InventorySession =
        json.decodeFromString<SessionResp>(
            api.exec("POST", "/merchant/inventory/session/reset", "{}", true, base)
        ).session

    /** 绑定客户；响应带最新 session。响应不带 session 时，单拉一次 GET session。 */
    suspend fun bindCustomer(customerId: Long?): InventorySession? {
        // A null customerId is still serialized into the body, so the same call can unbind as well
        // as bind.
        val r = json.decodeFromString<BindCustomerResp>(
            api.exec("POST", "/merchant/inventory/session/customer",
                json.encodeToString(BindCustomerReq.serializer(), BindCustomerReq(customerId)), true, base)
        )
        if (r.session != null) return r.session
        // This costs a second round trip, and it runs only when the bind reply lacks a session.
        return json.decodeFromString<SessionResp>(
            api.exec("GET", "/merchant/inventory/session", null, true, base)
        ).session
    }

    suspend fun scan(raw: String, qty: Int): ScanResult =
        json.decodeFromString<ScanResult>(
            api.exec("POST", "/merchant/inventory/scan",
                json.encodeToString(ScanReq.serializer(), ScanReq(raw, qty)), true, base)
        )

    /** 手动加货搜索（query 编码进路径）。 */
    suspend fun searchPick(q: String): List<PickProduct> {
        // Form-style encoding turns "a b&c" into "a+b%26c", so the query can't break the path or
        // add parameters.
        val enc = URLEncoder.encode(q, Charsets.UTF_8.name())
        val r = json.decodeFromString<PickSearchResp>(
            api.exec("GET", "/merchant/inventory/pick-products?q=$enc", null, true, base)
        )
        return r.items
    }

    suspend fun pick(skuId: Long, qty: Int): ScanResult =
        json.decodeFromString<ScanResult>(
            api.exec("POST", "/merchant/inventory/pick",
                json.encodeToString(PickReq.serializer(), PickReq(skuId, qty)), true, base)
        )

    /**
     * Passes the serializer explicitly; the result is decoded the same way as the reified calls.
     */
    suspend fun getSale(saleId: Long): OfflineSale =
        json.decodeFromString(OfflineSale.serializer(),
            api.exec("GET", "/merchant/inventory/offline-sales/$saleId", null, true, base))

    /** 设实际拣货件数。 */
    suspend fun setPackagingQty(qty: Int): SetLineQtyResp =
        json.decodeFromString<SetLineQtyResp>(
            api.exec("PATCH", "/merchant/inventory/session/packaging-qty",
                json.encodeToString(SetPackagingQtyReq.serializer(), SetPackagingQtyReq(qty)), true, base)
        )

    /** 直接改 PDA 行数量。 */
    suspend fun setLineQty(saleId: Long, skuId: Long, qty: Int, lineKind: String): SetLineQtyResp =
        json.decodeFromString<SetLineQtyResp>(
            api.exec("PATCH", "/merchant/inventory/offline-sales/$saleId/items/qty",
                json.encodeToString(SetLineQtyReq.serializer(), SetLineQtyReq(skuId, qty, lineKind)), true, base)
        )

    /**
     * Returns the sale as the server reports it after completion, so use this result rather than
     * the earlier local copy.
     */
    suspend fun complete(saleId: Long, payStatus: String): OfflineSale =
        json.decodeFromString(OfflineSale.serializer(),
            api.exec("POST", "/merchant/inventory/offline-sales/$saleId/complete",
                json.encodeToString(CompleteSaleReq.serializer(), CompleteSaleReq(payStatus)), true, base))

    /** 结算平台订货单。 */
    suspend fun settlePlatformOrder(payStatus: String): SettlePlatformOrderResp =
        json.decodeFromString<SettlePlatformOrderResp>(
            api.exec("POST", "/merchant/inventory/platform-order/settle",
                json.encodeToString(SettlePlatformOrderReq.serializer(), SettlePlatformOrderReq(payStatus)), true, base)
        )
}
