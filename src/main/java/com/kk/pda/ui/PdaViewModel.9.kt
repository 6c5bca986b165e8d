package com.kk.pda.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.kk.pda.data.OfflineSale
import com.kk.pda.print.AgentFailureReason
import com.kk.pda.print.AgentPair
import com.kk.pda.print.AgentPairClient
import com.kk.pda.print.BluetoothPrinter
import com.kk.pda.print.PrintRequest
import com.kk.pda.print.ReceiptBitmap
import com.kk.pda.print.ReceiptEscPos
import com.kk.pda.print.ReceiptHtml
import com.kk.pda.print.ReceiptOutputMode
import com.kk.pda.print.ReceiptPaper
import com.kk.pda.print.ReceiptRoute
import com.kk.pda.print.ReceiptTextLayout
import com.kk.pda.print.agentFailureHint
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeout

class PdaViewModel(application: Application) : AndroidViewModel(application) {

    private val ctx: Context = application.applicationContext
    private val agentClient = AgentPairClient()

    private val _receiptRoute = MutableStateFlow(ReceiptRoute.BLUETOOTH)
    private val _receiptOutputMode = MutableStateFlow(ReceiptOutputMode.TEXT)
    private val _receiptTextLayout = MutableStateFlow(ReceiptTextLayout.LABEL)
    private val _btPrinter = MutableStateFlow<BluetoothPrinter?>(null)
    private val _agentPair = MutableStateFlow<AgentPair?>(null)
    private val _platformLogoUrl = MutableStateFlow("")

    // ---- Visit（取货小票，两笔合打）
    private suspend fun printVisit(order: OfflineSale, counter: OfflineSale) {
        // The hint names only the order's number, although the receipt holds both sales.
        val saleHint = "取货小票含两笔 · " + order.displayNo
        // A route other than BLUETOOTH or COMPUTER prints nothing and shows no warning.
        when (_receiptRoute.value) {
            ReceiptRoute.BLUETOOTH -> printVisitBluetooth(order, counter, saleHint)
            ReceiptRoute.COMPUTER -> printVisitComputer(order, counter, saleHint)
            else -> {}
        }
    }

    private suspend fun printVisitComputer(order: OfflineSale, counter: OfflineSale, hint: String) {
        val pair = _agentPair.value
        if (pair == null) {
            delay(350)
            flashWarn("搭档未接收：" + agentFailureHint(AgentFailureReason.NO_PAIR, null))
            return
        }
        try {
            // Paper is reloaded on every print, so a changed setting applies to the next receipt.
            val paper = ReceiptPaper.load(ctx)
            val html = when (_receiptOutputMode.value) {
                ReceiptOutputMode.TEXT -> ReceiptEscPos.buildVisitTextHtml(order, counter, paper)
                ReceiptOutputMode.GRAPHIC -> ReceiptHtml.buildVisit(order, counter, paper)
            }
            // The pair's token travels with each request, and the title is built from the order's
            // number.
            val req = PrintRequest(html, "receipt", paper, "取货小票 " + order.displayNo, token = pair.token)
            val result = agentClient.print(pair, req)
            delay(280)
            if (result.ok) {
                notifyPrintSuccess(hint)
            } else {
                // A rejected job reports the agent's reason, while thrown errors fall through to
                // the generic warning below.
                notifyPrintFailure(result.reason, pair)
            }
        } catch (e: Throwable) {
            flashWarn(e.message ?: "合打失败")
        }
    }

    private suspend fun printVisitBluetooth(order: OfflineSale, counter: OfflineSale, hint: String) {
        val printer = _btPrinter.value
        // Unlike the computer route, a missing printer warns immediately with no delay.
        if (printer == null) {
            flashWarn("还没选蓝牙小票机。到设置里点「蓝牙小票机」，选已经配对的那台。")
            return
        }
        try {
            val paper = ReceiptPaper.load(ctx)
            val bytes = when (_receiptOutputMode.value) {
                ReceiptOutputMode.TEXT -> ReceiptEscPos.fromVisit(order, counter, paper)
                ReceiptOutputMode.GRAPHIC -> {
                    val html = ReceiptHtml.buildVisit(order, counter, paper)
                    // 纸宽（毫米）按 96 dpi 换算成像素
                    val wpx = ((if (paper == "thermal76") 76 else 72) / 25.4f * 96f).roundToInt()
                    val layoutWidthPx = ReceiptPaper.layoutWidthPx(paper)
                    val bmp = ReceiptBitmap.render(ctx, html, wpx, layoutWidthPx)
                    ReceiptEscPos.fromBitmap(bmp)
                }
            }
            // If the write takes longer than 20 s, withTimeout throws, so the catch below shows a
            // warning instead of reporting success.
            withTimeout(20_000) {
                // printBytes runs on the IO dispatcher so the blocking Bluetooth write stays off
                // the caller's thread.
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    printer.printBytes(bytes)
                }
            }
            notifyPrintSuccess(hint)
        } catch (e: Throwable) {
            flashWarn(e.message ?: "合打失败")
        }
    }

    // ---- Receipt（单笔小票）
    private suspend fun printReceipt(sale: OfflineSale, title: String, saleHint: String) {
        when (_receiptRoute.value) {
            ReceiptRoute.BLUETOOTH -> printViaBluetooth(sale, saleHint)
            ReceiptRoute.COMPUTER -> printViaComputer(sale, title, saleHint)
            else -> {}
        }
    }

    private suspend fun printViaComputer(sale: OfflineSale, title: String, saleHint: String) {
        val pair = _agentPair.value
        if (pair == null) {
            delay(350)
            flashWarn("搭档未接收：" + agentFailureHint(AgentFailureReason.NO_PAIR, null))
            return
        }
        try {
            val paper = ReceiptPaper.load(ctx)
            val html = when (_receiptOutputMode.value) {
                ReceiptOutputMode.TEXT -> ReceiptEscPos.buildTextHtml(sale, paper, _receiptTextLayout.value)
                ReceiptOutputMode.GRAPHIC -> ReceiptHtml.build(sale, paper, _platformLogoUrl.value)
            }
            val req = PrintRequest(html, "receipt", paper, title, token = pair.token)
            val result = agentClient.print(pair, req)
            delay(280)
            if (result.ok) {
                notifyPrintSuccess(saleHint)
            } else {
                notifyPrintFailure(result.reason, pair)
            }
        } catch (e: Throwable) {
            // Only this single-receipt computer path writes a log entry; the visit paths only show
            // a warning.
            pushLog(false, "搭档/小票机异常：" + (e.message ?: "异常"))
            flashWarn("搭档或小票机异常：" + (e.message ?: "异常"))
        }
    }
}
