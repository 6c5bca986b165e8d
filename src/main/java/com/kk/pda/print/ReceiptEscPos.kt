/*
 * Turns offline sales, two-sale visits, inbound stock lists and arbitrary bitmaps into ESC/POS
 * byte streams for receipt printers, plus HTML previews of the text receipts. Text receipts go
 * through a row model: buildSaleRows, buildVisitRows, inboundSlip and testSlip build a List of
 * Row, which document encodes into GBK bytes with alignment, size and QR commands, while
 * buildTextHtml and buildVisitTextHtml render the same rows as HTML. Column width comes from
 * colWidthFor, and text passes through gbkSafe, displayWidth and wrapDisplay, which all count
 * ASCII as one column and any other character as two. fromBitmap is separate: it thresholds pixels
 * into a 1-bit raster and sends it in strips.
 */
package com.kk.pda.print

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.kk.pda.data.OfflineSale
import com.kk.pda.data.OfflineSaleItem
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 蓝牙小票专用文本 ESC/POS，以及对应的 HTML 预览。
 *
 * 全部用 wrapDisplay 按显示宽度折行，避免 CJK 被打印机硬切。
 */
object ReceiptEscPos {

    /** 窄纸默认列数：16 汉字/行 */
    private const val COL_NARROW = 32

    /** 默认推广语，三段以「,」分隔 */
    private const val DEFAULT_PROMO = "小程序报单,复款一键采用,直接对话档口"

    private const val DEFAULT_QTY_UNIT = ""

    /** 位图光栅输出时每段的行数 */
    private const val STRIP_ROWS = 200

    /**
     * Every text byte written by document, writeText and the CustomerHero branch is encoded with
     * this charset, which matches the FS & double-byte Chinese mode set at the start of document;
     * characters GBK cannot map are replaced by the charset's replacement byte.
     */
    private val GBK: Charset = Charset.forName("GBK")

    private val ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00) // ESC a 0 左对齐
    private val ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01) // ESC a 1 居中
    private val SIZE_NORMAL = byteArrayOf(0x1D, 0x21, 0x00) // GS ! 0 正常字号

    /**
     * Looked up by the raw pay_status; any status not in the map falls back to the raw status
     * string itself, so new statuses still print something.
     */
    private val PAY_LABEL = mapOf(
        "unpaid" to "",
        "paid" to "",
        "on_credit" to "",
    )

    /**
     * 纸宽对应的显示列数（半角=1，汉字=2）：
     * - `thermal72` / `thermal76` / `thermal80`：48 列
     * - 其余：32 列
     *
     * layout 暂不参与计算。
     */
    fun colWidthFor(paper: String, layout: ReceiptTextLayout): Int = when (paper) {
        "thermal72", "thermal76", "thermal80" -> 48
        else -> COL_NARROW
    }

    /** 纸宽对应的打印区宽度（dot）：72/76/80 为 576，其余 384 */
    fun printAreaDots(paper: String): Int = when (paper) {
        "thermal72", "thermal76", "thermal80" -> 576
        else -> 384
    }

    /** 按透明度与亮度判定是否为墨点 */
    private fun isInk(px: Int): Boolean {
        // Pixels with alpha below 32 count as paper, so transparent areas of an ARGB bitmap never
        // print.
        if ((px ushr 24 and 0xFF) < 32) return false
        // Integer luminance with weights 30/59/11 per hundred: pure red 0xFFFF0000 gives
        // 255*30/100 = 76, which is ink; mid grey 0x808080 gives 128, also ink; light grey
        // 0xC0C0C0 gives 192, which is paper.
        val lum = ((px shr 16 and 0xFF) * 30 + (px shr 8 and 0xFF) * 59 + (px and 0xFF) * 11) / 100
        return lum < 170
    }

    /** 整行白则返回 true（按步长抽样，用于砍掉底部空白） */
    private fun rowWhite(src: Bitmap, y: Int): Boolean {
        // Only every stride-th pixel is tested: a 576-wide bitmap gives stride 12, so 48 columns
        // per row are checked; widths below 48 fall back to stride 1 and check every pixel.
        val stride = (src.width / 48).coerceAtLeast(1)
        var x = 0
        while (x < src.width) {
            if (isInk(src.getPixel(x, y))) return false
            x += stride
        }
        return true
    }

    /**
     * ARGB 位图 → 光栅打印字节。
     * - 末尾砍掉整行全白的空白底（保留 24 行余量）；
     * - 按 [STRIP_ROWS] 行分段输出。
     *
     * 调用后 src 会被回收。
     */
    fun fromBitmap(src: Bitmap): ByteArray {
        // bytesPerRow 向上取整到 8 的倍数，再 /8 → 字节数
        val widthBytes = (src.width + 7) / 8 * 8 / 8

        // 找最后一行有墨点的行，再多留 24 行
        var lastInk = 0
        // Scans the whole height and keeps the last non-white row index; if every row is white,
        // lastInk stays 0.
        run {
            val h = src.height
            for (y in 0 until h) {
                if (!rowWhite(src, y)) lastInk = y
            }
        }
        // Keeps 24 rows after the last ink, capped at the bitmap height and at least 1 row: last
        // ink at row 400 of 1000 gives 424, and an all-white 10-row bitmap gives 10.
        val drawHeight = (lastInk + 24).coerceAtMost(src.height).coerceAtLeast(1)

        // widthBytes above equals (width + 7) / 8, one bit per dot, MSB first: width 576 gives 72
        // bytes per row, width 380 gives 48 with the last 4 bits unused.
        val buf = ByteArrayOutputStream()
        buf.write(byteArrayOf(0x1B, 0x40)) // ESC @ 初始化
        buf.write(ALIGN_CENTER) // ESC a 1 居中

        // Splits the raster into strips of at most STRIP_ROWS rows, each with its own GS v 0
        // header; a drawHeight of 450 is sent as 200, 200 and 50 rows.
        var yStart = 0
        while (yStart < drawHeight) {
            val segH = minOf(STRIP_ROWS, drawHeight - yStart)
            // A fresh zeroed strip buffer per segment, so only ink pixels need setting; white dots
            // stay 0.
            val out = ByteArray(widthBytes * segH)
            for (dy in 0 until segH) {
                val y = yStart + dy
                for (x in 0 until src.width) {
                    if (y >= src.height) break
                    if (isInk(src.getPixel(x, y))) {
                        val idx = dy * widthBytes + (x / 8)
                        // Bit 7 of each byte is the leftmost of its 8 dots: x = 10 lands in byte 1
                        // with mask 0x80 shr 2 = 0x20.
                        out[idx] = (out[idx].toInt() or (0x80 shr (x % 8))).toByte()
                    }
                }
            }
            // GS v 0：光栅位图，xL xH = 每行字节数，yL yH = 行数
            buf.write(
                byteArrayOf(
                    0x1D, 0x76, 0x30, 0x00,
                    (widthBytes and 0xFF).toByte(), (widthBytes shr 8 and 0xFF).toByte(),
                    (segH and 0xFF).toByte(), (segH shr 8 and 0xFF).toByte(),
                ),
            )
            // The strip data follows its header directly; header and data sizes agree because both
            // use widthBytes and segH.
            buf.write(out)
            yStart += segH
        }
        // The bitmap is recycled here, after the last getPixel, so callers must not touch src
        // after fromBitmap returns.
        src.recycle()

        // Feed and cut are written once after all strips, so the whole image lands on one ticket.
        buf.write(byteArrayOf(0x1B, 0x64, 0x04)) // ESC d 4 走纸 4 行
        buf.write(byteArrayOf(0x1D, 0x56, 0x01)) // GS V 1 切纸
        return buf.toByteArray()
    }

    // ---------------- 行模型 ----------------

    private sealed interface Row {
        /**
         * Plain left-aligned text; document wraps it at col columns, so one Row can print as
         * several physical lines.
         */
        data class Left(val text: String) : Row
        /**
         * Centered text, also wrapped at col; document restores left alignment after it.
         */
        data class Center(val text: String) : Row
        /** 大号居中标题 */
        data class BigCenter(val text: String) : Row
        /** 客户名行 */
        data class CustomerHero(val text: String) : Row
        /** 全满格分隔线 */
        data object Rule : Row
        /** 机内二维码 */
        data class Qr(val content: String, val moduleSize: Int = 8) : Row
        /** 空行 */
        data object Blank : Row
    }

    /** 销售小票的打印字节 */
    fun fromSale(
        sale: OfflineSale,
        layout: ReceiptTextLayout = ReceiptTextLayout.SPLIT,
        paper: String = "thermal72",
    ): ByteArray {
        // Column count is computed once and passed to both the row builder and document, so
        // padEnds and the rule width agree with the wrapping width.
        val col = colWidthFor(paper, layout)
        return document(buildSaleRows(sale, layout, col), col, paper)
    }

    /** 把 order 与 counter 两笔单据排在同一张小票上 */
    fun fromVisit(
        order: OfflineSale,
        counter: OfflineSale,
        paper: String = "thermal72",
    ): ByteArray = document(
        rows = buildVisitRows(order, counter, colWidthFor(paper, ReceiptTextLayout.SPLIT)),
        col = colWidthFor(paper, ReceiptTextLayout.SPLIT),
        paper = paper,
    )

    /** [fromVisit] 对应的 HTML 预览 */
    fun buildVisitTextHtml(
        order: OfflineSale,
        counter: OfflineSale,
        paper: String = "thermal72",
    ): String {
        // Only thermal76 gets a 76 mm page; every other paper value, thermal80 included, previews
        // at 72 mm while the column count still comes from colWidthFor.
        val widthMm = if (paper == "thermal76") 76 else 72
        // Uses the same rows as fromVisit, so preview and print share content; BigCenter here gets
        // no larger font and Qr rows show their content as text.
        val rows = buildVisitRows(order, counter, colWidthFor(paper, ReceiptTextLayout.SPLIT))
        val sb = StringBuilder()
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"/>")
        sb.append(
            """<style>
@page{size:${widthMm}mm auto;margin:0}
body{width:${widthMm}mm;margin:0;padding:2mm 2mm 4mm;font-family:"Courier New",Courier,monospace;font-size:12px;line-height:1.35;color:#000}
.rule{border:0;border-top:1px dashed #000;margin:4px 0}
.line{white-space:pre-wrap;word-break:break-all;margin:0}
.cust{margin:2px 0 6px;font-size:16px;font-weight:700}
.center{text-align:center}
</style></head><body>""",
        )
        // Each row becomes one div or hr; escHtml is applied to all row text so names containing <
        // or & cannot break the markup.
        for (row in rows) {
            when (row) {
                Row.Blank -> sb.append("")
                Row.Rule -> sb.append("<hr class=\"rule\"/>")
                is Row.CustomerHero ->
                    sb.append("<div class=\"cust\">")
                        .append(escHtml(row.text))
                        .append("</div>")
                is Row.Center ->
                    sb.append("<div class=\"center line\">")
                        .append(escHtml(row.text))
                        .append("</div>")
                is Row.BigCenter ->
                    sb.append("<div class=\"center line\">")
                        .append(escHtml(row.text))
                        .append("</div>")
                is Row.Left ->
                    sb.append("<div class=\"line\">")
                        .append(escHtml(row.text))
                        .append("</div>")
                is Row.Qr ->
                    sb.append("<div class=\"center line\">")
                        .append(escHtml(row.content))
                        .append("</div>")
            }
        }
        // Closes the document opened by the head string above; the result is a full standalone
        // HTML page.
        sb.append("</body></html>")
        return sb.toString()
    }

    /**
     * Shop and customer names prefer the order's values and fall back to the counter's; both go
     * through gbkSafe before use.
     */
    private fun buildVisitRows(order: OfflineSale, counter: OfflineSale, col: Int): List<Row> {
        val shopName = gbkSafe((order.shop_name ?: counter.shop_name).orEmpty().trim())
        val customerName = gbkSafe(
            (order.customer_name ?: counter.customer_name).orEmpty().trim().ifEmpty { "" },
        )
        // Rows are appended in print order: header, customer, order block, counter block, footer,
        // each block split by a Rule.
        val rows = ArrayList<Row>()

        // 1. 店名
        if (shopName.isNotEmpty()) {
            rows.add(Row.Center(shopName))
        }
        rows.add(Row.Center(""))

        // 2. 客户
        rows.add(Row.CustomerHero(customerName))

        rows.add(Row.Rule)

        // 3. order：单号 / 金额 / 支付
        rows.add(Row.Left("${order.getDisplayNo()}"))
        // padEnds pushes the amount to the right edge: with col 48, a 4-wide left label and
        // "120.00" leave a 38-space gap.
        rows.add(Row.Left(padEnds("", money(order.total_amount), col)))
        // Unknown statuses print as the raw pay_status string.
        val orderPayLabel = PAY_LABEL[order.pay_status] ?: order.pay_status
        rows.add(Row.Left(kv("", orderPayLabel)))

        rows.add(Row.Rule)

        // 4. counter：单号 / 出货 / 退货 / 包装费 / 合计 / 支付
        rows.add(Row.Left("${counter.getDisplayNo()}"))
        // Any item whose line_kind is not exactly "return" counts as shipped, null line_kind
        // included.
        val visitShipRows = counter.items.filter { it.line_kind != "return" }
        val visitShip = visitShipRows.sumOf { it.qty }
        if (visitShip > 0) {
            // The shipment row appears only when shipped quantity is positive; its amount prefers
            // counter.ship_total and otherwise sums the item subtotals.
            rows.add(Row.Left(padEnds("$visitShip", money(counter.ship_total ?: visitShipRows.sumOf { it.subtotal }), col)))
        }
        val visitReturnRows = counter.items.filter { it.line_kind == "return" }
        val visitReturn = visitReturnRows.sumOf { it.qty }
        if (visitReturn > 0) {
            // Return totals print with a leading minus; return_total, when set, overrides the
            // summed subtotals.
            rows.add(Row.Left(padEnds("$visitReturn", "-${money(counter.return_total ?: visitReturnRows.sumOf { it.subtotal })}", col)))
        }
        // A missing packaging fee counts as zero, and only a positive fee adds a row.
        val visitPackaging = counter.packaging_fee ?: 0.0
        if (visitPackaging > 0) {
            rows.add(Row.Left(padEnds("", money(visitPackaging), col)))
        }
        // The counter's total_amount is printed as stored, not recomputed from the rows above.
        rows.add(Row.Left(padEnds("", money(counter.total_amount), col)))
        val visitPayLabel = PAY_LABEL[counter.pay_status] ?: counter.pay_status
        rows.add(Row.Left(kv("", visitPayLabel)))

        rows.add(Row.Rule)

        // 5. 底栏
        rows.add(Row.Left("两笔分别入帐"))

        // The caller passes these rows to document or to the HTML renderer unchanged.
        return rows
    }

    // ---------------- 行结构 ----------------

    /** 销售小票的 HTML 预览版 */
    fun buildTextHtml(
        sale: OfflineSale,
        paper: String = "thermal72",
        layout: ReceiptTextLayout = ReceiptTextLayout.SPLIT,
    ): String {
        // Only thermal76 maps to 76 mm; thermal72, thermal80 and any other value preview at 72 mm.
        val widthMm = when (paper) {
            "thermal76" -> 76
            else -> 72
        }
        // Same row builder and column count as fromSale, so the preview lines wrap and pad
        // identically, apart from HTML's own pre-wrap.
        val rows = buildSaleRows(sale, layout, colWidthFor(paper, layout))
        val sb = StringBuilder()
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"/>")
        sb.append(
            """<style>
@page{size:${widthMm}mm auto;margin:0}
*{box-sizing:border-box}
body{width:${widthMm}mm;margin:0;padding:2mm 2mm 4mm;font-family:"Courier New",Courier,monospace;font-size:12px;line-height:1.35;color:#000;background:#fff}
.brand{text-align:center;font-weight:700;font-size:15px;letter-spacing:.04em;margin:0 0 2px}
.sub{text-align:center;font-size:11px;margin:0 0 4px}
.rule{border:0;border-top:1px dashed #000;margin:4px 0}
.line{white-space:pre-wrap;word-break:break-all;margin:0}
.cust{margin:2px 0 6px;font-size:16px;font-weight:700;line-height:1.25}
.cust small{font-size:11px;font-weight:500;margin-right:4px}
.center{text-align:center}
.qr{display:block;width:42mm;height:42mm;margin:4px auto 2px}
.foot{text-align:center;font-size:10px;margin-top:6px}
</style></head><body>""",
        )
        // Renders row by row; BigCenter gets the brand style and CustomerHero a small caption in
        // front of the name.
        for (row in rows) {
            when (row) {
                Row.Blank -> sb.append("")
                Row.Rule -> sb.append("<hr class=\"rule\"/>")
                is Row.BigCenter ->
                    sb.append("<div class=\"brand\">")
                        .append(escHtml(row.text))
                        .append("</div>")
                is Row.CustomerHero ->
                    sb.append("<div class=\"cust\"><small>客户</small>")
                        .append(escHtml(row.text))
                        .append("</div>")
                is Row.Center ->
                    sb.append("<div class=\"center line\">")
                        .append(escHtml(row.text))
                        .append("</div>")
                is Row.Left ->
                    sb.append("<div class=\"line\">")
                        .append(escHtml(row.text))
                        .append("</div>")
                is Row.Qr -> {
                    // The QR is rendered as a 320x320 PNG and inlined as a data URI, so the
                    // preview needs no external image.
                    val png = encodeQrPngBase64(row.content, 320)
                    if (png != null) {
                        sb.append("<img class=\"qr\" alt=\"QR\" src=\"data:image/png;base64,")
                            .append(png).append("\"/>")
                    } else {
                        // When encoding fails or the content is blank, the QR's content is shown
                        // as plain centered text instead.
                        sb.append("<div class=\"center line\">").append(escHtml(row.content)).append("</div>")
                    }
                }
            }
        }
        sb.append("</body></html>")
        return sb.toString()
    }

    /** 打印机测试小票 */
    fun testSlip(printerName: String): ByteArray {
        // Uses the device's default time zone, unlike inboundPrintedAt, which fixes the zone.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date())
        val rows = listOf(
            Row.Center("Demo收银 · 小票测试"),
            Row.Rule,
            Row.Left(gbkSafe(printerName)),
            Row.Left(now),
            Row.Left("能看到这行,这台打印机就可以用。"),
            Row.Blank,
            Row.Left("乱码或断页请改用「文本版」。"),
            Row.Left("" + money(19.0)),
        )
        // Wrapped at the 32-column narrow width whatever the printer; document's default paper
        // sets the GS W print area.
        return document(rows, COL_NARROW)
    }

    /** 入库单的 HTML 版本 */
    fun inboundSlipHtml(lines: List<InboundSlipLine>): String {
        // Captured once, so the timestamp is identical for the whole slip.
        val printedAt = inboundPrintedAt()
        // Sum of line quantities for the total row; an empty list gives 0 and an empty table.
        val sum = lines.sumOf { it.qty }
        // Each line is one table row: escaped title, optional escaped meta under it, and the
        // quantity prefixed with a multiplication sign right-aligned.
        val body = lines.joinToString("") { line ->
            val m = if (line.meta.isBlank()) ""
            else "<div class=\"meta\">${escHtml(line.meta)}</div>"
            "<tr><td><div class=\"name\">" + escHtml(line.title) + "</div>$m</td><td class=\"qty\">×${line.qty}" + "</td></tr>"
        }
        // trimIndent removes the common leading whitespace of the concatenated lines and drops the
        // blank first and last lines.
        return (
            "\n            <!DOCTYPE html><html><head><meta charset=\"utf-8\"/>" +
                "<style>@page{size:72mm auto;margin:0}body{width:72mm;margin:0;padding:2mm 2mm 4mm;" +
                "font-family:sans-serif;font-size:12px;color:#000}.time{text-align:center;font-size:11px;margin:0 0 4px}" +
                "table{width:100%;border-collapse:collapse}td{padding:2px 0;border-bottom:1px dashed #000;vertical-align:top}" +
                ".meta{font-size:11px}.qty{text-align:right;white-space:nowrap}" +
                ".sum{display:flex;justify-content:space-between;font-weight:700;margin-top:4px}</style></head><body>" +
                "\n              <div class=\"time\">" + escHtml(printedAt) + "</div>\n              <table>" + body +
                "</table>\n              <div class=\"sum\"><span>合计</span><span>" + sum +
                " 件</span></div>\n            </body></html>\n        "
            ).trimIndent()
    }

    /**
     * A new SimpleDateFormat per call avoids sharing that non-thread-safe class; the zone is fixed
     * to Asia/Shanghai rather than the device default.
     */
    private fun inboundPrintedAt(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).apply {
            timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        }.format(Date())

    /**
     * Ampersand is replaced first so the entities added afterwards are not escaped a second time.
     */
    internal fun escHtml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** 销售小票的行结构 */
    private fun buildSaleRows(
        sale: OfflineSale,
        layout: ReceiptTextLayout = ReceiptTextLayout.SPLIT,
        col: Int = COL_NARROW,
    ): List<Row> {
        // receipt_settings may be null; every setting below then takes its default, so packaging
        // and QR are on, summary mode is off and the default promo is used.
        val rs = sale.receipt_settings
        val payRaw = sale.pay_status
        val payLabel = PAY_LABEL[payRaw] ?: payRaw

        val shop = gbkSafe((sale.shop_name ?: "").trim())
        val orderNo = sale.getDisplayNo().trim()
        val customer = gbkSafe((sale.customer_name ?: "").trim())
        // Unit is trimmed and capped at 8 characters; a blank unit becomes DEFAULT_QTY_UNIT.
        val unit = rs?.qty_unit?.trim()?.take(8)?.ifEmpty { null } ?: DEFAULT_QTY_UNIT
        val lineModeRaw = rs?.line_mode?.trim()?.lowercase()
        // Only a line_mode of "summary", case- and space-insensitive, switches to subtotal-only;
        // any other value gives the detail layout.
        val isSummary = lineModeRaw == "summary"
        // completed_at is parsed by fmtCst(String); without it the current time is printed.
        val printedAt = sale.completed_at?.let { fmtCst(it) } ?: fmtCst(Date())

        val ships = sale.items.filter { it.line_kind != "return" }
        val returns = sale.items.filter { it.line_kind == "return" }
        val shipQty = ships.sumOf { it.qty }
        val returnQty = returns.sumOf { it.qty }
        // Stored totals take priority over sums of item subtotals, for both ships and returns.
        val shipTotal = sale.ship_total ?: ships.sumOf { it.subtotal }
        val returnTotal = sale.return_total ?: returns.sumOf { it.subtotal }

        // Null counts as enabled; only an explicit false turns packaging off.
        val packEnabled = rs?.packaging_fee_enabled != false
        val packLabel = gbkSafe(rs?.packaging_fee_label.orEmpty())
        // Any basis other than exactly "per_scan" is treated as per_return.
        val packBasis = if (rs?.packaging_fee_basis == "per_scan") "per_scan" else "per_return"
        val packPer = rs?.packaging_fee_per_pair ?: 0.0
        // per_scan charges by sale.packaging_qty, defaulting to 0; per_return charges by the total
        // returned quantity.
        val packQty = when (packBasis) {
            "per_scan" -> sale.packaging_qty ?: 0
            else -> returnQty
        }
        // A stored packaging_fee wins; otherwise qty times rate, e.g. 6 returned pairs at 0.50
        // gives 3.00, and 0.0 when disabled or either factor is zero.
        val packTotal = sale.packaging_fee
            ?: if (packEnabled && packPer > 0 && packQty > 0) packQty * packPer else 0.0

        val promo = gbkSafe(resolvePromo(rs?.promo_text))
        val footer = gbkSafe(rs?.footer_text.orEmpty().trim())
        // Null counts as shown; the QR is added only if the shop also has a non-blank
        // shop_username.
        val showMpQr = rs?.show_mp_qr != false
        val shopSlug = sale.shop_username?.trim().orEmpty()
        // The QR link is built from the trimmed shop_username; a blank username yields an empty
        // string, which suppresses the QR block below.
        val mpQrUrl = if (shopSlug.isNotEmpty()) "https://m.shop.example/shop/$shopSlug" else ""

        val rows = ArrayList<Row>()

        // 1. 店名 + 支付状态
        if (shop.isNotEmpty()) rows.add(Row.Center(shop))

        // The payment status appears twice: centered in the header and again as a key-value row
        // after the total.
        rows.add(Row.Center("$payLabel"))

        rows.add(Row.Rule)

        // 2. 客户、单号、时间
        rows.add(Row.CustomerHero(customer))
        rows.add(Row.Left(kv("", orderNo)))
        rows.add(Row.Left(kv("", printedAt)))

        rows.add(Row.Rule)

        // 3. 明细 + 小计（summary 模式只出小计）
        if (isSummary) {
            if (shipQty > 0) {
                // Summary mode prints only the ship and return subtotal rows, each only when its
                // quantity is positive.
                rows.add(Row.Left(padEnds("$shipQty$unit", "${money(shipTotal)}", col)))
            }
            if (returnQty > 0) {
                rows.add(
                    Row.Left(padEnds("$returnQty$unit", "-${money(returnTotal)}", col)),
                )
            }
        } else {
            // detail：逐款列出
            rows.add(Row.Left(""))
            // Detail mode lists every ship item through itemDetailRows, then a ship subtotal row
            // if there were any.
            ships.forEach { rows.addAll(itemDetailRows(it, unit, false, layout, col)) }
            if (ships.isNotEmpty()) {
                rows.add(Row.Left(padEnds("$shipQty$unit", "${money(shipTotal)}", col)))
            }
            if (returns.isNotEmpty()) {
                // Returns get their own block after a rule, with negative amounts on each item and
                // on the subtotal.
                rows.add(Row.Rule)
                rows.add(Row.Left(""))
                returns.forEach { rows.addAll(itemDetailRows(it, unit, true, layout, col)) }
                rows.add(Row.Left(padEnds("$returnQty$unit", "-${money(returnTotal)}", col)))
            }
        }

        rows.add(Row.Rule)

        // 4. 包装费、合计、支付、欠款
        if (packEnabled && packQty > 0 && packTotal > 0) {
            // Label, quantity and per-unit rate on the left, computed or stored total on the
            // right.
            rows.add(
                Row.Left(
                    padEnds(
                        "$packLabel $packQty" + "" + fmt2(packPer),
                        money(packTotal),
                        col,
                    ),
                ),
            )
        }
        // total_amount is printed as stored; a null prints 0.00 through money.
        rows.add(Row.Left(padEnds("", money(sale.total_amount), col)))
        rows.add(Row.Left(kv("", payLabel)))
        val openCredit = sale.open_credit ?: 0.0
        // Either an on_credit status, compared trimmed and lowercased, or any positive open_credit
        // prints the credit row; open_credit null prints 0.00.
        val isCredit = sale.pay_status.trim().lowercase() == "on_credit" || openCredit > 0
        if (isCredit) {
            rows.add(Row.Left(padEnds("", money(openCredit), col)))
        }
        // The rate note only depends on packTotal, so a stored packaging_fee shows it even when
        // the packaging row above is skipped.
        if (packTotal > 0) {
            rows.add(Row.Blank)
            rows.add(Row.Left("$packLabel: ${fmt2(packPer)}${unit}"))
            val note = gbkSafe(rs?.packaging_fee_note.orEmpty().trim())
            if (note.isNotEmpty()) rows.add(Row.Left(note))
        }

        // 5. 推广语
        if (promo.isNotEmpty()) {
            rows.add(Row.Rule)
            // Promo text is pre-wrapped here into separate Left rows; document's own wrapping then
            // leaves each piece whole.
            wrapDisplay(promo, col).forEach { rows.add(Row.Left(it)) }
        }
        // 6. 页脚
        if (footer.isNotEmpty()) {
            wrapDisplay(footer, col).forEach { rows.add(Row.Left(it)) }
        }

        // 7. 小程序二维码，下方附店名
        if (showMpQr && mpQrUrl.isNotEmpty()) {
            rows.add(Row.Blank)
            rows.add(Row.Center(""))
            // moduleSize 8 is clamped to 4..12 by writeQr and used only by the printer, not by the
            // HTML preview.
            rows.add(Row.Qr(mpQrUrl, moduleSize = 8))
            val signBrand = if (shop.isEmpty()) shopSlug else shop
            if (signBrand.isNotEmpty()) rows.add(Row.Center(signBrand))
        }

        // Rows are shared by fromSale and buildTextHtml, so both outputs show the same content.
        return rows
    }

    /** 单款明细：默认两行；COMPACT 布局够宽时并成一行；退货金额前置 '-' */
    private fun itemDetailRows(
        item: OfflineSaleItem,
        unit: String,
        signed: Boolean,
        layout: ReceiptTextLayout,
        col: Int,
    ): List<Row> {
        // head is art number plus color/size; meta is quantity plus unit; right is the subtotal,
        // negated for returns.
        val head = itemHead(item)
        val meta = "${item.qty}$unit"
        val right = (if (signed) "-" else "") + money(item.subtotal)
        // 紧凑版：把数量/金额贴到货号后同行，仅当够宽时生效
        if (layout == ReceiptTextLayout.COMPACT) {
            // COMPACT first tries one line with head and meta on the left; with col 32, head width
            // 9, meta width 1 and right "120.00" fits since 11 + 1 + 6 = 18.
            val combined = "$head $meta"
            if (displayWidth(combined) + 1 + displayWidth(right) <= col) {
                return listOf(Row.Left(padEnds(combined, right, col)))
            }
            // 否则货号居左，数量与金额一起居右
            val parted = "$meta $right"
            // Second COMPACT attempt puts quantity and amount together on the right; if that also
            // overflows, the two-line layout below is used.
            if (displayWidth(head) + 1 + displayWidth(parted) <= col) {
                return listOf(Row.Left(padEnds(head, parted, col)))
            }
        }
        // Default and fallback: the item head on its own line, then quantity and amount padded to
        // both edges.
        return listOf(
            Row.Left(head),
            Row.Left(padEnds(meta, right, col)),
        )
    }

    /** HTML 预览用：zxing 编成 PNG base64，内容为空或失败时返回 null */
    private fun encodeQrPngBase64(content: String, size: Int): String? {
        // Blank content returns null so the caller falls back to text.
        if (content.isBlank()) return null
        return try {
            // Margin 1 keeps a one-module quiet zone; UTF-8 lets non-ASCII content encode as
            // bytes.
            val hints = mapOf(
                EncodeHintType.MARGIN to 1,
                EncodeHintType.CHARACTER_SET to "UTF-8",
            )
            // QRCodeWriter scales the matrix to the requested size, so the loops below can read
            // every x and y within size.
            val matrix = QRCodeWriter().encode(
                content, BarcodeFormat.QR_CODE, size, size, hints,
            )
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            for (y in 0 until size) {
                for (x in 0 until size) {
                    bmp.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            val out = ByteArrayOutputStream()
            // Android ignores the quality argument for PNG, which is lossless.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out)
            bmp.recycle()
            // NO_WRAP keeps the base64 on one line, as the data URI requires.
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } catch (_: Throwable) { null }
    }

    /** 「货号 颜色/尺码」；货号为空时用商品编码，缺项用 '-' */
    private fun itemHead(item: OfflineSaleItem): String {
        // Falls back from art_no to product_code to "-", each trimmed, so the head is never blank.
        val art = item.art_no.orEmpty().trim()
            .ifEmpty { item.product_code.orEmpty().trim() }
            .ifEmpty { "-" }
        val artSafe = gbkSafe(art)
        val color = gbkSafe((item.color ?: "-").trim())
        val size = gbkSafe((item.size ?: "-").trim())
        // Missing color or size prints as "-", giving e.g. "A123 red/-".
        return "$artSafe $color/$size"
    }

    /**
     * Always inserts ": " even when label is empty.
     */
    private fun kv(label: String, value: String) = "$label: $value"

    /** 左右两端对齐到 col 列；放不下时中间只留一个空格 */
    private fun padEnds(left: String, right: String, col: Int): String {
        // Both sides go through gbkSafe, which collapses whitespace and trims, so any leading or
        // trailing spaces passed in are lost.
        val l = gbkSafe(left)
        val r = gbkSafe(right)
        val lw = displayWidth(l)
        val rw = displayWidth(r)
        // With col 32, left width 3 and right "120.00" width 6, gap is 23 spaces; with gap 0 or
        // less, a single space is used and document wraps the overflow.
        val gap = col - lw - rw
        return if (gap <= 0) "$l $r" else l + " ".repeat(gap) + r
    }

    /** 推广语为空时用 [DEFAULT_PROMO]，否则截到 120 字 */
    private fun resolvePromo(raw: String?): String {
        // Null or whitespace-only text gives DEFAULT_PROMO; otherwise at most 120 characters are
        // kept, before GBK substitution.
        val text = (raw ?: "").trim()
        if (text.isEmpty()) return DEFAULT_PROMO
        return text.take(120)
    }

    /**
     * Locale.US keeps a dot decimal separator whatever the device locale; null prints 0.00.
     */
    private fun money(v: Double?) = String.format(Locale.US, "%.2f", v ?: 0.0)
    private fun fmt2(v: Double) = String.format(Locale.US, "%.2f", v)

    /**
     * Formats in the device's default time zone.
     */
    private fun fmtCst(d: Date): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(d)

    /**
     * Normalises a space separator to T and drops fractional seconds; parse accepts the leading
     * date-time and ignores trailing text such as a zone suffix.
     */
    private fun fmtCst(iso: String): String = runCatching {
        val clean = iso.trim().replace(" ", "T").substringBefore('.')
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        // If parsing fails or returns null, the first 16 characters are shown with T replaced by a
        // space.
        f.parse(clean)?.let(::fmtCst) ?: iso.take(16).replace('T', ' ')
    }.getOrElse { iso.take(16).replace('T', ' ') }

    /** 把 GBK 里印不出的符号替换成近似字符或直接去掉 */
    private fun gbkSafe(raw: String): String {
        // Empty input returns at once; otherwise characters are mapped one by one.
        if (raw.isEmpty()) return raw
        val sb = StringBuilder(raw.length)
        for (ch in raw) {
            when (ch) {
                '¥', '￥' -> sb.append("")
                '·', '•', '●', '・' -> sb.append(',')
                '—', '–', '−' -> sb.append('-')
                '…' -> sb.append("...")
                '×', '✕', '✖' -> sb.append('x')
                '※', '★', '☆', '■', '□' -> Unit // 剔除
                else -> sb.append(ch)
            }
        }
        // After substitution, runs of whitespace become one space and the result is trimmed: "A  ★
        // B" becomes "A B".
        return sb.toString().replace(Regex("\\s+"), " ").trim()
    }

    /** 近似显示宽度：ASCII 1、其余 2 */
    private fun displayWidth(s: String): Int =
        s.sumOf { if (it.code < 128) 1 else 2 }

    /** 行模型 → ESC/POS 字节 */
    private fun document(rows: List<Row>, col: Int = COL_NARROW, paper: String = "thermal72"): ByteArray {
        // Header sequence: reset, Chinese mode for GBK, default line spacing, zero left margin,
        // then print-area width.
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1B, 0x40)) // ESC @ 初始化
        out.write(byteArrayOf(0x1C, 0x26)) // FS & 汉字模式（GBK 双字节）
        out.write(byteArrayOf(0x1B, 0x32)) // ESC 2 默认行距
        out.write(byteArrayOf(0x1D, 0x4C, 0x00, 0x00)) // GS L 左边距 0
        // Clamped to 192..640 dots; the two values printAreaDots returns, 384 and 576, pass
        // unchanged.
        val dots = printAreaDots(paper).coerceIn(192, 640)
        // Width is little-endian: 576 is sent as 0x40 0x02, 384 as 0x80 0x01.
        out.write(byteArrayOf(0x1D, 0x57, (dots and 0xFF).toByte(), (dots shr 8 and 0xFF).toByte())) // GS W 打印区宽度
        for (row in rows) {
            when (row) {
                is Row.Blank -> out.write(0x0A)
                // A rule is col dashes on its own line, so it spans the full column count.
                Row.Rule -> {
                    out.write(ALIGN_LEFT)
                    writeText(out, "-".repeat(col))
                }
                is Row.BigCenter -> {
                    // 大字按半宽折行
                    out.write(ALIGN_CENTER)
                    // Double-width halves the columns per line, hence wrapping at col / 2: 48
                    // columns gives 24.
                    out.write(byteArrayOf(0x1D, 0x21, 0x11)) // GS ! 倍宽倍高
                    wrapDisplay(row.text, col / 2).forEach { writeText(out, it) }
                    out.write(SIZE_NORMAL)
                    out.write(ALIGN_LEFT)
                }
                is Row.CustomerHero -> {
                    // Bold and double-height are both reset after this branch so following rows
                    // print normally.
                    out.write(byteArrayOf(0x1B, 0x45, 0x01)) // ESC E 1 加粗
                    out.write("".toByteArray(GBK))
                    out.write(byteArrayOf(0x1D, 0x21, 0x01)) // GS ! 倍高（列宽不变）
                    // Wraps 6 columns short of col, with a floor of 8: col 48 gives 42, col 32
                    // gives 26.
                    val wrapW = (col - 6).coerceAtLeast(8)
                    val lines = wrapDisplay(gbkSafe(row.text), wrapW)
                    if (lines.isEmpty()) {
                        out.write(0x0A)
                    } else {
                        // 首行紧跟前缀输出
                        out.write(lines[0].toByteArray(GBK))
                        out.write(0x0A)
                        for (i in 1 until lines.size) {
                            writeText(out, lines[i])
                        }
                    }
                    out.write(SIZE_NORMAL)
                    out.write(byteArrayOf(0x1B, 0x45, 0x00)) // ESC E 0 取消加粗
                }
                is Row.Center -> {
                    // Center alignment is set per row and switched back to left afterwards, so the
                    // next row starts left-aligned.
                    out.write(ALIGN_CENTER)
                    for (seg in wrapDisplay(row.text, col)) writeText(out, seg)
                    out.write(ALIGN_LEFT)
                }
                is Row.Left -> {
                    out.write(ALIGN_LEFT)
                    // Alignment is set before each Left row, since a previous branch may have
                    // changed it.
                    for (seg in wrapDisplay(row.text, col)) writeText(out, seg)
                }
                is Row.Qr -> {
                    // The printer renders the QR itself; centering is restored to left after it.
                    out.write(ALIGN_CENTER)
                    writeQr(out, row.content, row.moduleSize)
                    out.write(ALIGN_LEFT)
                }
            }
        }
        // Feed and cut end every document, so each call yields exactly one cut ticket.
        out.write(byteArrayOf(0x1B, 0x64, 0x04)) // ESC d 4 走纸 4 行
        out.write(byteArrayOf(0x1D, 0x56, 0x01)) // GS V 1 切纸
        return out.toByteArray()
    }

    private fun writeText(out: ByteArrayOutputStream, text: String) {
        // Each call ends with LF, which prints the buffered line.
        out.write(text.toByteArray(GBK))
        out.write(0x0A)
    }

    /** 机内二维码指令；内容为空或超过 600 字节时不输出 */
    private fun writeQr(out: ByteArrayOutputStream, content: String, moduleSize: Int = 8) {
        // The size check uses UTF-8 bytes, not characters; empty or over-600-byte content writes
        // nothing, not even the alignment reset is affected.
        val bytes = content.toByteArray(Charsets.UTF_8)
        if (bytes.isEmpty() || bytes.size > 600) return
        // Module size outside 4..12 is clamped: 2 becomes 4, 16 becomes 12.
        val ms = moduleSize.coerceIn(4, 12).toByte()
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00)) // GS ( k 模型 2
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, ms)) // GS ( k 模块大小
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31)) // GS ( k 纠错 M
        // pL pH count the 3 bytes 0x31 0x50 0x30 plus the data: 40 data bytes give 43, sent as
        // 0x2B 0x00.
        val len = bytes.size + 3
        // GS ( k 存数据：pL pH = 数据长度 + 3
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, (len and 0xFF).toByte(), (len shr 8 and 0xFF).toByte(), 0x31, 0x50, 0x30))
        out.write(bytes)
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30)) // GS ( k 打印
        out.write(0x0A)
    }

    /** 按显示宽度折行：中文 2 列、ASCII 1 列 */
    private fun wrapDisplay(text: String, maxCols: Int): List<String> {
        // CR is dropped and LF becomes a space, so stored line breaks do not force printer breaks.
        val t = text.replace("\r", "").replace("\n", " ").trim()
        // Empty text still yields one empty line, so callers always print at least a line feed.
        if (t.isEmpty()) return listOf("")
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var w = 0
        for (ch in t) {
            val cw = if (ch.code < 128) 1 else 2
            // Breaks before the character that would overflow: with maxCols 5, "ab" plus a
            // 2-column character fills 4, the next 2-column character starts a new line.
            if (w + cw > maxCols && cur.isNotEmpty()) {
                out.add(cur.toString()); cur.clear(); w = 0
            }
            // A character wider than maxCols still goes on an empty line alone, so the loop never
            // stalls.
            cur.append(ch); w += cw
        }
        if (cur.isNotEmpty()) out.add(cur.toString())
        return out
    }

    /** 入库单小票：逐条列出数量，末尾合计 */
    fun inboundSlip(lines: List<InboundSlipLine>, paper: String): ByteArray {
        // Layout is fixed to SPLIT; it does not change the width.
        val col = colWidthFor(paper, ReceiptTextLayout.SPLIT)
        val rows = ArrayList<Row>()
        rows.add(Row.BigCenter(""))
        rows.add(Row.Center("${inboundPrintedAt()}"))

        rows.add(Row.Blank)
        // Running total of quantities for the final row; an empty list prints only header, rule
        // and 0.
        var total = 0
        for (line in lines) {
            // Title and meta share one line when meta is not blank; padEnds right-aligns the
            // quantity, and overflow wraps in document.
            val first = if (line.meta.isBlank()) line.title else "${line.title} ${line.meta}"
            rows.add(Row.Left(padEnds(first, "${line.qty}", col)))
            total += line.qty
        }

        rows.add(Row.Rule)
        rows.add(Row.Left(padEnds("", "$total", col)))
        rows.add(Row.Blank)
        // Rendered with the same paper value, so the print area matches the column count used for
        // padding.
        return document(rows, col, paper)
    }
}
