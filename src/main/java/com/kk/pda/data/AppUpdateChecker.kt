/*
 * Checks for and installs app updates from the backend's public update endpoints. fetchLatestMeta
 * decodes the metadata JSON, and hasUpdate compares its version code with the running build.
 * downloadApk streams the APK into the cache directory and reports percentage progress. installApk
 * hands the returned file to the system installer as a FileProvider content URI, so it must come
 * after a finished download.
 */
package com.kk.pda.data

/*
 * 应用自更新。后端路径（都在 ApiClient.base(BuildConfig.API_BASE) 之下，公开接口、无需鉴权）：
 *   GET /public/tools/pda-app/latest -> 200 {"version_code": 70, "version_name": "2.1.58",
 *        "release_notes": "...", "force_update": false, "skip_version": null}
 *   GET /public/tools/pda-app/apk    -> 200 APK 字节（application/vnd.android.package-archive）
 * 是否有新版由本机比较：version_code > BuildConfig.VERSION_CODE。
 * APK 存到 cacheDir/apk/，经 FileProvider（authority "<packageName>.fileprovider"，
 * R.xml.file_provider_paths 需含 <cache-path path="apk/"/>）交给系统安装器。
 */

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import com.kk.pda.BuildConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.Request

object AppUpdateChecker {
    private const val META_PATH = "/public/tools/pda-app/latest"
    private const val APK_PATH = "/public/tools/pda-app/apk"

    /**
     * Every field has a default, so a reply with missing keys still decodes. A missing
     * version_code becomes 0 and never reports an update.
     */
    @Serializable
    data class PdaAppMeta(
        @SerialName("version_code") val versionCode: Int = 0,
        @SerialName("version_name") val versionName: String = "",
        val release_notes: String = "",
        @SerialName("force_update") val forceUpdate: Boolean = false,
        @SerialName("skip_version") val skipVersion: String? = null,
    ) {
        /**
         * For example, a server code of 70 against a build of 69 is true, and equal codes are
         * false.
         */
        val hasUpdate: Boolean get() = versionCode > BuildConfig.VERSION_CODE
    }

    private fun baseOf(given: String) = ApiClient.base(given.ifBlank { BuildConfig.API_BASE })

    /** [baseUrl] 为空时用 BuildConfig.API_BASE（kk.api.base 设置时仍以它为准）。 */
    suspend fun fetchLatestMeta(vm: AndroidViewModel, baseUrl: String): PdaAppMeta {
        val ctx = vm.getApplication<Application>()
        // The token getter is wired in, but the request below passes auth=false, so only the
        // device id header is sent.
        val api = ApiClient(getAuth = { AuthStore.loadToken(ctx) }, getDeviceId = { AuthStore.deviceId(ctx) })
        val raw = api.exec("GET", META_PATH, null, false, baseOf(baseUrl))
        return api.json.decodeFromString(PdaAppMeta.serializer(), raw)
    }

    /** 下载最新 APK，按百分比回调进度（可能在 IO 线程）。 */
    suspend fun downloadApk(ctx: Context, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        // The fixed file name means each download overwrites the previous one.
        val out = File(File(ctx.cacheDir, "apk"), "kk-pda-update.apk")
        out.parentFile?.mkdirs()
        // An empty string makes baseOf fall back to BuildConfig.API_BASE, which kk.api.base can
        // still override; this path never uses the baseUrl given to fetchLatestMeta.
        val req = Request.Builder().url(baseOf("").trimEnd('/') + APK_PATH).build()
        ApiClient.http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException(resp.code, "下载失败 HTTP ${resp.code}")
            val body = resp.body ?: throw ApiException(resp.code, "下载失败：空响应")
            val total = body.contentLength()
            var done = 0L
            var last = -1
            body.byteStream().use { input ->
                out.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        // An unknown length gives a contentLength of -1, and then progress stays
                        // at 0. For example, 32768 of 65536 bytes reports 50.
                        val p = if (total > 0) (done * 100 / total).toInt() else 0
                        // Only changes are reported, so the callback fires at most once per
                        // percentage value.
                        if (p != last) { last = p; onProgress(p) }
                    }
                }
            }
            // Ensures a final 100 when the length was unknown or the stream ended short of it.
            if (last != 100) onProgress(100)
        }
        out
    }

    /** 通过 FileProvider 拉起系统安装器。 */
    fun installApk(ctx: Context, file: File) {
        // The authority must match the provider declared in the manifest, or getUriForFile throws
        // IllegalArgumentException.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(intent)
    }
}
