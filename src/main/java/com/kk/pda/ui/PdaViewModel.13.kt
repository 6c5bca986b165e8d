package com.kk.pda.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.kk.pda.BuildConfig
import com.kk.pda.data.AppUpdateChecker
import com.kk.pda.data.InventoryMode
import com.kk.pda.data.OfflineSaleItem
import com.kk.pda.data.ScanResult
import com.kk.pda.data.ScanSku
import java.net.URLDecoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class PdaViewModel(application: Application) : AndroidViewModel(application) {

    private var updateJob: Job? = null
    private val _updateAvailable = MutableStateFlow<AppUpdateChecker.PdaAppMeta?>(null)
    private val _updateChecking = MutableStateFlow(false)
    private val _updateLatestHint = MutableStateFlow(false)
    private val _updateDownloading = MutableStateFlow(false)
    private val _updateProgress = MutableStateFlow(0)

    fun extractHandoff(raw: String): Pair<String?, String?> {
        val t = raw.trim()
        if (t.isEmpty()) return null to "空码"
        val u = t.uppercase()
        // Any code starting with KKP: is rejected here as a pairing code and never reaches the
        // handoff parsing below.
        if (u.startsWith("KKP:") && !u.startsWith("KKPAID:") && !u.startsWith("KKPICKUP:")) {
            return null to "这是「KK搭档配对码」，不是登录码。请扫 PC 托盘「PDA管理」里的「KK收银扫码登录」二维码。"
        }
        // Business scan prefixes are rejected before the handoff search, so a business code that
        // happens to contain "handoff=" is never accepted as a login code.
        if (u.startsWith("KKS:") || u.startsWith("KKO:") || u.startsWith("KKC:") || u.startsWith("KKW:") ||
            u.startsWith("KKPAID:") || u.startsWith("KKCREDIT:") ||
            u.startsWith("OUT,") || u.startsWith("RET,")
        ) {
            return null to "这是业务扫码，不是登录码。请先用账号/手机登录，或扫 PC「PDA 扫码登录」二维码。"
        }
        // The value runs from "handoff=" to the first &, # or ?. For example
        // "...?handoff=AbC%20&x=1" gives "AbC%20", which decodes to "abc" after trimming and
        // lowercasing.
        if ("handoff=" in t) {
            var v = t.substringAfter("handoff=")
            listOf("&", "#", "?").forEach { ch ->
                val i = v.indexOf(ch)
                if (i >= 0) v = v.substring(0, i)
            }
            // A malformed percent escape makes decoding throw, so the raw text is used instead,
            // trimmed and lowercased the same way.
            val dec = try {
                URLDecoder.decode(v.trim(), "UTF-8").trim().lowercase()
            } catch (e: Throwable) {
                v.trim().lowercase()
            }
            return if (dec.isBlank()) null to "二维码未识别到 handoff" else dec to null
        }
        // A bare token of 8 to 32 characters with no ':', '|' or '/' is taken as the handoff
        // itself. Every path lowercases, so handoffs compare case-insensitively.
        if (t.length in 8..32 && ":" !in t && "|" !in t && "/" !in t) {
            return t.lowercase() to null
        }
        return null to "不是登录二维码。请扫 PC「打印设置」→「PDA 扫码登录」二维码（含 handoff）。"
    }

    fun checkForUpdate(manual: Boolean = false) {
        // Only one check runs at a time. The finally block clears this flag even on an early
        // return@launch or a failure.
        if (this._updateChecking.value) return
        this._updateChecking.value = true
        this.updateJob?.cancel()
        this.updateJob = viewModelScope.launch {
            try {
                val meta = AppUpdateChecker.fetchLatestMeta(this@PdaViewModel, "")
                if (meta.hasUpdate || meta.forceUpdate) {
                    // A skipped version is honoured only when the update is not forced.
                    if (meta.skipVersion != null && meta.skipVersion == BuildConfig.VERSION_NAME && !meta.forceUpdate) {
                        if (manual) this@PdaViewModel.toast("服务器有新版本 ${meta.versionName}，本版已跳过")
                        return@launch
                    }
                    // An already shown update that has release notes is kept when the new result
                    // has none. The "latest" hint is then left as it was, but the toast still
                    // fires.
                    if (!this@PdaViewModel._updateAvailable.value?.release_notes.isNullOrBlank() && meta.release_notes.isNullOrBlank()) {
                        // keep previous meta notes if present
                    } else {
                        this@PdaViewModel._updateAvailable.value = meta
                        this@PdaViewModel._updateLatestHint.value = false
                    }
                    this@PdaViewModel.toast("发现新版本 ${meta.versionName}")
                } else {
                    this@PdaViewModel._updateAvailable.value = null
                    if (manual) {
                        this@PdaViewModel._updateLatestHint.value = true
                        this@PdaViewModel.toast("已是最新版本 ${BuildConfig.VERSION_NAME}")
                    }
                }
            } catch (e: Exception) {
                // Failed background checks stay silent, and the current update state is left
                // unchanged.
                if (manual) this@PdaViewModel.toast(e.message ?: "检查更新失败")
            } finally {
                this@PdaViewModel._updateChecking.value = false
            }
        }
    }

    fun dismissUpdate() {
        _updateAvailable.value = null
        _updateLatestHint.value = false
    }

    fun downloadAndInstallUpdate() {
        val app = getApplication<Application>()
        if (_updateDownloading.value) return
        _updateDownloading.value = true
        _updateProgress.value = 0
        viewModelScope.launch {
            try {
                val apkFile = withContext(Dispatchers.IO) {
                    // This callback may run off the main thread, and writing a MutableStateFlow
                    // value from there is allowed.
                    AppUpdateChecker.downloadApk(app) { p -> _updateProgress.value = p }
                }
                withContext(Dispatchers.IO) {
                    AppUpdateChecker.installApk(app, apkFile)
                }
            } catch (e: Exception) {
                toast(e.message ?: "下载失败")
            } finally {
                _updateDownloading.value = false
                _updateProgress.value = 0
            }
        }
    }

    private fun saleItemsToLocal(items: List<OfflineSaleItem>): List<LocalItem> {
        // Lines with qty <= 0 or no SKU id are dropped. Any line_kind other than "return" becomes
        // "sale".
        return items.filter { it.qty > 0 && it.product_sku_id != null }.map {
            LocalItem(
                it.product_sku_id!!,
                line_kind = when (it.line_kind) {
                    "return" -> "return"
                    else -> "sale"
                },
                product_name = it.product_name ?: it.art_no ?: it.product_code ?: "SKU#${it.product_sku_id}",
                color = it.color,
                size = it.size,
                qty = it.qty,
                unit_price = it.unit_price,
                subtotal = it.subtotal,
                image_url = it.image_url
            )
        }
    }

    private fun isUnrecognizedSkuScan(message: String): Boolean {
        return listOf("无法识别", "未找到货码", "货码无效", "货码格式无效", "商品不存在").any { message.contains(it) }
    }

    /**
     * Locale.US keeps '.' as the decimal point on every device locale, e.g. 3.456 gives "3.46".
     */
    private fun fmt2(v: Double): String = String.format(Locale.US, "%.2f", v)

    companion object {
        fun modeLabel(m: InventoryMode): String {
            return when (m) {
                InventoryMode.idle -> "待命"
                InventoryMode.platform_pick -> "平台拣货"
                InventoryMode.offline_sale -> "线下销售"
                InventoryMode.sale_return -> "退货"
                InventoryMode.stock_in -> "入库"
                InventoryMode.stock_out -> "出库"
            }
        }

        private fun formatSkuScanLabel(sku: ScanSku): String {
            val name = (sku.product_name ?: sku.product_code ?: "SKU#${sku.sku_id}").trim()
            // Blank colour or size values are dropped, e.g. "Tee", "Red", "M" gives "Tee Red/M".
            val spec = listOfNotNull(sku.color, sku.size).filter { it.isNotBlank() }.joinToString("/")
            return if (spec.isNotEmpty()) "$name $spec" else name
        }

        private fun formatInventoryScanToast(
            result: ScanResult,
            scanQty: Int,
            lineTotal: Int? = null
        ): String {
            val sku = result.sku ?: return result.message?.trim().orEmpty().ifEmpty { "扫码成功" }
            val label = formatSkuScanLabel(sku)
            // A zero or negative scanQty is shown as 1.
            val add = maxOf(1, scanQty)
            return when (result.action ?: "") {
                "stock_in" -> {
                    val line = if (lineTotal != null) " → 本行×$lineTotal" else ""
                    val stock = result.balance_after?.let { " → 库存$it" } ?: ""
                    "入库 $label +$add$line$stock"
                }
                "stock_out" -> {
                    val stock = result.balance_after?.let { " → 库存$it" } ?: ""
                    "出库 $label -$add$stock"
                }
                "sale_return" -> {
                    val stock = result.balance_after?.let { " → 库存$it" } ?: ""
                    "退货 $label +$add$stock"
                }
                "offline_sale_set_qty", "offline_sale_line" -> {
                    if (result.line_kind == "return") {
                        val lineQty = result.line_qty ?: add
                        "退货 $label +$add → 本行×$lineQty"
                    } else {
                        val lineQty = result.line_qty ?: add
                        "出货 $label +$add → 本行×$lineQty"
                    }
                }
                "offline_sale_return_line" -> {
                    val lineQty = result.line_qty ?: add
                    "退货 $label +$add → 本行×$lineQty"
                }
                "order_pick" -> {
                    // A missing picked or qty value is shown as 0.
                    val picked = result.picked ?: 0
                    val q = result.qty ?: 0
                    "拣货 $label → $picked/$q"
                }
                else -> {
                    if (result.line_qty != null) "$label +$add → 本行×${result.line_qty}"
                    else result.message?.trim()?.takeIf { it.isNotEmpty() } ?: label
                }
            }
        }
    }
}
