package com.kk.pda.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.kk.pda.data.OfflineSale
import com.kk.pda.print.AgentFailureReason
import com.kk.pda.print.AgentPair
import com.kk.pda.print.AgentPairStore
import com.kk.pda.print.BluetoothPrinter
import com.kk.pda.print.ReceiptBitmap
import com.kk.pda.print.ReceiptEscPos
import com.kk.pda.print.ReceiptHtml
import com.kk.pda.print.ReceiptOutputMode
import com.kk.pda.print.ReceiptPaper
import com.kk.pda.print.ReceiptRoute
import com.kk.pda.print.ReceiptRouteStore
import com.kk.pda.print.ReceiptTextLayout
import com.kk.pda.print.agentFailureHint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

class PdaViewModel(application: Application) : AndroidViewModel(application) {

    private val ctx: Context = application.applicationContext

    private lateinit var _agentPair: MutableStateFlow<AgentPair?>

    private val _agentOnline = MutableStateFlow<Boolean?>(null)

    private val _agentLinkIssue = MutableStateFlow<AgentFailureReason?>(null)

    /** 小票打印路由偏好。 */
    private lateinit var _receiptRoute: MutableStateFlow<ReceiptRoute>

    /** 蓝牙小票机出纸用的输出形态与文本版式。 */
    private lateinit var _receiptOutputMode: MutableStateFlow<ReceiptOutputMode>
    private lateinit var _receiptTextLayout: MutableStateFlow<ReceiptTextLayout>

    /** 当前选中的蓝牙小票机。 */
    private lateinit var _btPrinter: MutableStateFlow<BluetoothPrinter?>

    private lateinit var _platformLogoUrl: MutableStateFlow<String?>

    private suspend fun printViaBluetooth(sale: OfflineSale, saleHint: String? = null) {
        val pr = _btPrinter.value
        // With no printer selected, only a warning is shown and nothing is logged.
        if (pr == null) {
            flashWarn("还没选蓝牙小票机。到设置里点「蓝牙小票机」，选已经配对的那台。")
            return
        }
        runCatching {
            val mode = _receiptOutputMode.value
            // 文本或位图 ESC/POS 字节，统一交给蓝牙小票机出纸
            val bytes = when (mode) {
                ReceiptOutputMode.TEXT -> ReceiptEscPos.fromSale(
                    sale, _receiptTextLayout.value, ReceiptPaper.load(ctx),
                )
                ReceiptOutputMode.GRAPHIC -> {
                    val paper = ReceiptPaper.load(ctx)
                    // The QR fetch is blocking network I/O, so it runs on the IO dispatcher.
                    val qr = withContext(Dispatchers.IO) { sale.wxacodePng() }
                    // 把小票 HTML 渲染成位图
                    val html = ReceiptHtml.build(sale, paper, _platformLogoUrl.value, qrPng = qr)
                    // 纸宽 mm 按 96dpi 换算成渲染像素
                    val mm = if (paper == "thermal76") 76 else 72
                    // Converts paper width in mm to pixels at 96 dpi: 72 mm gives 72 / 25.4 × 96 ≈
                    // 272 px, and 76 mm gives ≈ 287 px.
                    val renderPx = Math.round(mm / 25.4f * 96f)
                    val bmp = ReceiptBitmap.render(ctx, html, renderPx, ReceiptPaper.layoutWidthPx(paper))
                    ReceiptEscPos.fromBitmap(bmp)
                }
            }
            // A print that hangs past 20 s ends with TimeoutCancellationException, which onFailure
            // reports as "no response" instead of showing its message.
            withTimeout(20_000) { BluetoothPrinter.printEscPos(pr, bytes) }
            val fmtLabel = if (mode == ReceiptOutputMode.TEXT) "文本" else "图文"
            val msg = if (saleHint.isNullOrBlank()) "蓝牙小票机已出纸（$fmtLabel）" else "$saleHint · 蓝牙小票机已出纸（$fmtLabel）"
            pushLog(true, msg)
            flashToast(ToastTone.SUCCESS, msg, 4_200)
        }.onFailure { t ->
            when (t) {
                is TimeoutCancellationException -> {
                    pushLog(false, "蓝牙小票机无响应")
                    flashWarn("连不上这台蓝牙小票机。确认它已开机，并已在系统蓝牙里配对。")
                }
                else -> {
                    val detail = t.message ?: "异常"
                    pushLog(false, "蓝牙小票机：$detail")
                    flashWarn("蓝牙小票机没出纸：$detail")
                }
            }
        }
    }

    /** 打印成功：写日志并弹成功提示。 */
    internal fun notifyPrintSuccess(saleHint: String? = null) {
        val msg = if (saleHint.isNullOrBlank()) "搭档已接收 · 小票机已出纸" else "$saleHint · 搭档已接收 · 小票机已出纸"
        pushLog(true, msg)
        flashToast(ToastTone.SUCCESS, msg, 4_200)
    }

    internal fun notifyPrintFailure(reason: AgentFailureReason, pair: AgentPair?) {
        // NO_PAIR, OFFLINE, TIMEOUT and UNAUTHORIZED mean the agent never took the job. Every
        // other reason means it took the job but the printer did not print.
        val lead = when (reason) {
            AgentFailureReason.NO_PAIR, AgentFailureReason.OFFLINE,
            AgentFailureReason.TIMEOUT, AgentFailureReason.UNAUTHORIZED -> "搭档未接收"
            else -> "搭档已接收，小票机未出纸"
        }
        val hint = agentFailureHint(reason, pair)
        pushLog(false, "$lead：$hint")
        flashWarn("$lead：$hint")
        when (reason) {
            // A rejected pairing is dropped from storage and state, as clearAgentPair does. The
            // difference is that the issue stays set to UNAUTHORIZED, so the UI can say why the
            // pairing is gone.
            AgentFailureReason.UNAUTHORIZED -> {
                AgentPairStore.clear(ctx)
                _agentPair.value = null
                _agentOnline.value = null
                _agentLinkIssue.value = AgentFailureReason.UNAUTHORIZED
            }
            // The pairing is kept here. The agent is only marked unreachable.
            AgentFailureReason.OFFLINE, AgentFailureReason.TIMEOUT -> {
                _agentLinkIssue.value = reason
                _agentOnline.value = false
            }
            // A server error means the agent answered, so any earlier link issue is cleared.
            AgentFailureReason.SERVER_ERROR -> {
                _agentLinkIssue.value = null
            }
            else -> Unit
        }
    }

    fun clearAgentPair() {
        AgentPairStore.clear(ctx)
        _agentPair.value = null
        _agentOnline.value = null
        _agentLinkIssue.value = null
    }

    fun setReceiptRoute(route: ReceiptRoute) {
        ReceiptRouteStore.save(ctx, route)
        _receiptRoute.value = route
    }

    /** 拉取店铺小程序码 PNG；关闭、失败或不是 PNG 时返回 null。 */
    private fun OfflineSale.wxacodePng(): ByteArray? {
        // Only an explicit false turns the code off. Missing settings still fetch it.
        if (receipt_settings?.show_mp_qr == false) return null
        val shopUsername = shop_username?.trim().orEmpty()
        if (shopUsername.isEmpty()) return null
        return runCatching {
            val url = ReceiptHtml.merchantShopWxacodeUrl(shopUsername, 280)
            val req = Request.Builder().url(url).get().build()
            val client = OkHttpClient.Builder()
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build()
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return null
                val bytes = r.body?.bytes() ?: return null
                // Bodies of 32 bytes or fewer, and responses not labelled image/png, are rejected
                // before the signature check.
                if (bytes.size <= 32 || r.header("Content-Type")?.startsWith("image/png") != true) return null
                // The first four bytes must match the PNG file signature.
                val isPng = bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() &&
                    bytes[2] == 'N'.code.toByte() && bytes[3] == 'G'.code.toByte()
                if (isPng) bytes else null
            }
        }.getOrNull()
    }

}
