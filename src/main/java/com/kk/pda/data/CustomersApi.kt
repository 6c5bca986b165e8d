/*
 * Fetches the merchant customer list through ApiClient and decodes the JSON reply into
 * CustomersResp using the client's own Json instance.
 */
package com.kk.pda.data

import java.net.URLEncoder

class CustomersApi(private val api: ApiClient) {

    /** GET /api/merchant/customers，q 非空时按关键字过滤 */
    suspend fun list(q: String? = null): CustomersResp {
        // A null or blank q uses the unfiltered path; otherwise q is URL-encoded as UTF-8, so a
        // space becomes '+'.
        val query = if (!q.isNullOrBlank()) "/merchant/customers?q=" + URLEncoder.encode(q, "UTF-8")
        else "/merchant/customers"
        return api.json.decodeFromString<CustomersResp>(
            api.exec("GET", query, null, true, "https://api.example/api")
        )
    }
}
