/*
 * Loads the public site settings as a string map and picks a logo URL, falling back to a fixed
 * default when none is set.
 */
package com.kk.pda.data

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

class SiteConfigApi(private val api: ApiClient) {

    /** 公开接口：`/public/site-config`（无需鉴权）；任何失败都返回空表。 */
    suspend fun fetch(): Map<String, String> = runCatching {
        val json = api.exec(
            "GET",
            "/public/site-config",
            body = null,
            auth = false,
            baseUrl = "https://site.example/api",
        )
        // A body that is not a JSON object of string values throws here, which also ends in the
        // empty map.
        api.json.decodeFromString(
            MapSerializer(String.serializer(), String.serializer()),
            json,
        )
    }.getOrElse { emptyMap() }

    /**
     * 优先使用站点配置 [configured]；未配置或为空白时回退到默认品牌 CDN 资源。
     */
    fun resolvePlatformLogo(configured: String?): String =
        configured?.takeIf { it.isNotBlank() }
            ?: "https://cdn.example/admin/logo.png"
}
