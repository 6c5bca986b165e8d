/*
 * Turns local items into slip lines and prints them by the current receipt route: ESC/POS bytes
 * over classic Bluetooth, or HTML sent to the paired computer agent. A missing printer or pairing
 * shows a warning and returns before anything is sent. Any exception is logged and flashed as a
 * warning instead of propagating.
 */
package com.kk.pda.ui

import com.kk.pda.print.ReceiptPaper
import com.kk.pda.print.ReceiptRoute

/**
 * 打印入库清单。手机内蓝牙 ESC/POS（经典蓝牙打印机）或推送到电脑端按小票打印。
 */
internal suspend fun PdaViewModel.printInbound(lines: List<LocalItem>) {
    try {
        val slip = lines.map { li ->
            val colorSize = listOfNotNull(li.color, li.size).filter { it.isNotBlank() }.joinToString("/")
            val artNo = li.artNo?.trim().orEmpty()
            // Example: art number "A1" and colour/size "红/L" give "货号 A1 · 红/L"; with neither,
            // meta is an empty string.
            val meta = listOf(if (artNo.isNotEmpty()) "货号 $artNo" else "", colorSize)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            com.kk.pda.print.InboundSlipLine(
                title = li.name,
                meta = meta,
                qty = li.qty,
            )
        }

        // Any other route value falls to the empty else branch, so nothing prints and no message
        // is shown.
        when (_receiptRoute.value) {
            ReceiptRoute.BLUETOOTH -> {
                val printer = _btPrinter.value
                if (printer == null) {
                    flashWarn("还没选蓝牙小票机。到设置里点「蓝牙小票机」，选已经配对的那台。")
                    return
                }
                // Paper settings are read again on every print.
                val paper = ReceiptPaper.load(ctx)
                val bytes = com.kk.pda.print.ReceiptEscPos.inboundSlip(slip, paper)
                com.kk.pda.print.BluetoothReceipt.print(ctx, printer.address, bytes)
                pushLog(true, "入库清单已送打印机")
                flashToast(ToastTone.SUCCESS, "入库清单已送打印机")
            }
            ReceiptRoute.COMPUTER -> {
                val pair = _agentPair.value
                if (pair == null) {
                    flashWarn("搭档未接收：${ com.kk.pda.print.agentFailureHint(
                        com.kk.pda.print.AgentFailureReason.NO_PAIR,
                        null,
                    ) }")
                    return
                }
                // On this route the paper goes in the request, not into the HTML builder.
                val paper = ReceiptPaper.load(ctx)
                val html = com.kk.pda.print.ReceiptEscPos.inboundSlipHtml(slip)
                val res = agentClient.print(
                    pair,
                    com.kk.pda.print.PrintRequest(
                        html = html,
                        scene = "receipt",
                        paper = paper,
                        title = "入库清单",
                        token = pair.token,
                    ),
                )
                if (res.ok) {
                    notifyPrintSuccess("入库清单")
                } else {
                    // The agent's failure reason and the pair go to the shared failure notifier.
                    notifyPrintFailure(res.reason, pair)
                }
            }
            else -> {}
        }
    } catch (e: Throwable) {
        // A null exception message falls back to a generic text in both the log and the warning.
        pushLog(false, "入库清单打印失败：${e.message ?: "异常"}")
        flashWarn(e.message ?: "入库清单打印失败")
    }
}
