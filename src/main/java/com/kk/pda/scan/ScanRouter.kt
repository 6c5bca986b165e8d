/*
 * Turns one raw scan into a ScanRouteResult by normalizing and trimming it, then trying the
 * pairing prefix, the pickup flow and finally inventory, in that order. The pickup flow calls
 * PickupApi.preview first and calls verify only when the preview allows it and a settlement is
 * known.
 */
package com.kk.pda.scan

import com.kk.pda.data.ApiException
import com.kk.pda.data.InventoryApi
import com.kk.pda.data.PickupApi
import com.kk.pda.data.PickupPreview
import com.kk.pda.data.PickupVerifyReq

/**
 * 扫码统一路由：
 * - KKP: → 配对主机；取货核销码 → 取货核销（preview + verify）；其余 → 进销存扫码
 */
class ScanRouter(
    private val inventoryApi: InventoryApi,
    private val pickupApi: PickupApi,
) {
    /**
     * qty is used only by the inventory scan; packagingCode only feeds ScanCodes.isPackaging, and
     * a true result skips the pickup branch.
     */
    suspend fun route(raw: String, qty: Int = 1, packagingCode: String? = null): ScanRouteResult {
        val code = ScanCodes.normalizeScanRaw(raw).trim()
        // An empty code returns a failed Pair result instead of reaching inventory.
        if (code.isEmpty()) return ScanRouteResult.Pair(false, message = "空码")

        // The prefix test ignores case, but parsePairCode receives the code unchanged.
        if (code.uppercase().startsWith(ScanCodes.PAIR)) {
            val pair = parsePairCode(code)
                ?: return ScanRouteResult.Pair(false, message = "配对码格式错误")
            return ScanRouteResult.Pair(true, pair, "已配对 ${pair.host}:${pair.port}")
        }

        val asPackaging = ScanCodes.isPackaging(code, packagingCode)
        if (!asPackaging && ScanCodes.classifyScanRaw(code) == ScanCodes.Family.PICKUP_VERIFY) {
            try {
                val pickupPlain = ScanCodes.pickupScanAsPlainCode(code)
                // Plain pickup codes are sent uppercased and also passed as the plain code. Other
                // forms are sent as scanned, with no plain code.
                val previewCode = if (pickupPlain) code.uppercase() else code
                val plainCode = if (pickupPlain) code.uppercase() else null
                val preview = pickupApi.preview(previewCode, plainCode)
                // 默认沿用服务器 payload；扫码能识别出结算方式时以码为准
                val settle = ScanCodes.detectPickupSettlement(code) ?: preview.payload_settlement
                return runPickupVerify(preview, settle)
            } catch (e: ApiException) {
                // 取货码无效时退回进销存扫码，其余错误照常抛出
                if (e.message?.contains("取货码无效") != true) throw e
            }
        }

        return ScanRouteResult.Inventory(inventoryApi.scan(code, qty))
    }

    private suspend fun runPickupVerify(
        preview: PickupPreview,
        settle: String?,
    ): ScanRouteResult.Pickup {
        // The message takes the first matching reason, so a verifiable order with no settlement
        // from the code or payload is asked for a settlement code.
        if (!preview.can_verify || settle == null) {
            val msg = when {
                preview.can_verify -> "${preview.order_no}：请扫配货单上 KKPAID:/KKCREDIT: 核销码（现付/记帐）"
                preview.already_verified -> "${preview.order_no} 已核销"
                preview.expired -> "${preview.order_no} 取货码已过期"
                else -> "无法核销 ${preview.order_no}"
            }
            // ok is true only when the order cannot be verified and is already verified, e.g.
            // can_verify=false, already_verified=true gives ok=true, so a repeat scan counts as
            // success.
            return ScanRouteResult.Pickup(
                ok = !preview.can_verify && preview.already_verified,
                message = msg,
                orderNo = preview.order_no,
            )
        }
        val res = pickupApi.verify(
            PickupVerifyReq(
                token = preview.pickup_code,
                order_id = preview.order_id,
                payment_settlement = settle,
            ),
        )
        // 服务端未明确关闭且非重复核销时自动打印收据
        val autoPrint = res.auto_print_receipt != false && !res.already_verified
        return ScanRouteResult.Pickup(
            ok = res.ok,
            message = res.message.ifBlank { "核销 · ${preview.order_no}" },
            orderNo = preview.order_no,
            orderId = res.order_id ?: preview.order_id,
            autoPrintReceipt = autoPrint,
        )
    }
}
