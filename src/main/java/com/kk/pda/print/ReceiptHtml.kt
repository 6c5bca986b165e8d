/*
 * Renders sale receipts and pickup slips as complete HTML strings for 72mm or 76mm thermal paper.
 * build handles a single sale. It splits items into shipped and returned lines and totals each
 * side, preferring totals already stored on the sale. It resolves receipt settings with defaults,
 * then wraps CSS from shellCss and tableCss around a header, the line table from buildLinesHtml,
 * an amount box, a packaging policy and a QR/promo footer. The screen-preview, raster and
 * plain-print modes share those CSS builders, and the raster flag switches every size through px.
 * buildVisit is independent: it prints a distribution order and a counter sale side by side on one
 * slip.
 */
package com.kk.pda.print

import android.util.Base64
import com.kk.pda.data.OfflineSale
import com.kk.pda.data.OfflineSaleItem
import com.kk.pda.data.ReceiptSettings
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * 生成销售小票与取货小票的 HTML（72mm / 76mm 热敏纸）。
 */
object ReceiptHtml {

    /**
     * Maps pay_status codes to printed labels. build and payLabel both fall back to the raw status
     * text when a code is not in this map.
     */
    private val PAY_LABEL = mapOf(
        "unpaid" to "未付待收",
        "paid" to "已付现金",
        "on_credit" to "记帐",
    )

    /**
     * Used whenever promo_text is blank, missing or one of LEGACY_PROMOS.
     */
    private const val DEFAULT_PROMO = "小程序报单 · 复款一键采用 · 直接对话档口"
    private const val NET_LABEL = "应付合计"
    private const val OPEN_CREDIT_LABEL = "未结帐款"
    private const val DEFAULT_QTY_UNIT = "双"
    /**
     * Custom promo text longer than this is cut to its first 200 characters.
     */
    private const val PROMO_MAX_LEN = 200

    /**
     * Stored promo strings that resolvePromo replaces with DEFAULT_PROMO, so a sale that still
     * holds one prints the current default.
     */
    private val LEGACY_PROMOS = setOf(
        "使用档口小程序，直接报单/重复款一键采用/无需截图打字/无需微信电话，直接对话档口",
    )

    /**
     * "&" is replaced first so the entities produced by the later replacements are not escaped a
     * second time. null becomes an empty string.
     */
    private fun esc(v: Any?): String =
        (v ?: "").toString()
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")

    /**
     * Locale.US fixes the decimal separator to a dot whatever the device locale is. null prints as
     * ¥0.00, and 12.5 prints as ¥12.50.
     */
    private fun money(v: Double?): String =
        "¥" + String.format(Locale.US, "%.2f", v ?: 0.0)

    /** signed 为 true 时（退货）在金额前加「-」 */
    private fun moneySigned(v: Double?, signed: Boolean = false): String {
        // For example, 12.5 with signed true gives "-¥12.50". The sign is added as text, so
        // callers pass the positive return amount.
        val s = money(v)
        return if (signed) "-$s" else s
    }

    private fun resolveQtyUnit(s: ReceiptSettings?): String {
        // Trimmed and capped at 8 characters. A blank or missing unit falls back to
        // DEFAULT_QTY_UNIT.
        val raw = s?.qty_unit?.trim()?.take(8)
        return raw?.ifEmpty { DEFAULT_QTY_UNIT } ?: DEFAULT_QTY_UNIT
    }

    /**
     * Only "summary" selects summary mode, ignoring case and surrounding spaces. null or any other
     * value gives "detail".
     */
    private fun resolveLineMode(s: ReceiptSettings?): String =
        if (s?.line_mode?.trim()?.lowercase() == "summary") "summary" else "detail"

    /**
     * For example, "  " or a legacy text returns DEFAULT_PROMO, and a 250-character text returns
     * its first 200 characters. The result is never empty.
     */
    private fun resolvePromo(raw: String?): String {
        val t = raw?.trim().orEmpty()
        if (t.isEmpty() || t in LEGACY_PROMOS) return DEFAULT_PROMO
        return t.take(PROMO_MAX_LEN)
    }

    /**
     * Same number format as money but without the currency sign. It is used for the per-unit
     * packaging rate.
     */
    private fun fmt2(v: Double): String = String.format(Locale.US, "%.2f", v)

    /**
     * Declares five columns in the same order as tableHead and the row builders. tableCss gives
     * the qty, unit and amount columns 1% width, so they shrink to their content and the article
     * and spec columns share the rest.
     */
    private fun tableColgroup(): String =
        """
            <colgroup>
                <col class="c-art" />
                <col class="c-spec" />
                <col class="c-qty" />
                <col class="c-unit" />
                <col class="c-amt" />
              </colgroup>
        """.trimIndent()


    /**
     * The quantity header shows the configured unit instead of a fixed word.
     */
    private fun tableHead(qtyUnit: String): String =
        "<thead><tr><th class=\"art\">货号</th><th class=\"spec\">色/码</th>" +
            "<th class=\"qty\">${esc(qtyUnit)}</th><th class=\"unit\">单价</th><th class=\"amt\">小计</th></tr></thead>"

    /**
     * The article cell uses art_no and falls back to product_code when art_no is blank. A
     * thumbnail is added only when printSkuImage is set and image_url is non-blank. signed puts a
     * minus only on the subtotal; the unit price is always printed unsigned.
     */
    private fun detailRow(r: OfflineSaleItem, signed: Boolean, printSkuImage: Boolean): String {
        val artNo = r.art_no?.trim().orEmpty()
        val code = r.product_code?.trim().orEmpty()
        val art = artNo.ifEmpty { code }
        val imgUrl = if (printSkuImage) r.image_url?.trim().orEmpty() else ""
        val artHtml = if (imgUrl.isNotEmpty()) {
            """<div class="art-with-img"><img class="sku-thumb" src="${esc(imgUrl)}" alt="" /><span>${esc(art)}</span></div>"""
        } else {
            esc(art)
        }
        // A missing colour or size prints a dash. The slash before the size is always emitted, so
        // a row with neither shows "—/—".
        val specColor = esc(r.color ?: "—")
        val specSize = esc(r.size ?: "—")

        return """<tr>
        <td class="art">$artHtml</td>
        <td class="spec"><span class="spec-c">$specColor</span><span class="spec-z">/$specSize</span></td>
        <td class="qty">${r.qty}</td>
        <td class="unit">${money(r.unit_price)}</td>
        <td class="amt">${moneySigned(r.subtotal, signed)}</td>
      </tr>"""
    }

    /**
     * The label spans the article and spec columns so the quantity and amount land under their own
     * headers. The unit cell stays empty.
     */
    private fun sectionTotalRow(label: String, qty: Int, total: Double, signed: Boolean): String =
        """<tr class="sec-total">
    <td colspan="2">${esc(label)}</td>
    <td class="qty">$qty</td>
    <td class="unit"></td>
    <td class="amt">${moneySigned(total, signed)}</td>
  </tr>"""

    /**
     * In summary mode this single full-width line replaces every item row of a section, for
     * example label, "6", unit, "· ¥300.00".
     */
    private fun summaryRow(label: String, qty: Int, total: Double, signed: Boolean, qtyUnit: String): String =
        "<tr><td colspan=\"5\" class=\"sum-row\">${esc(label)} $qty ${esc(qtyUnit)} · ${moneySigned(total, signed)}</td></tr>"

    /**
     * Boxed customer name with a two-character vertical tag on the left. The name is escaped
     * before insertion.
     */
    private fun customerHero(name: String): String =
        """
            <div class="customer-hero">
                <div class="customer-hero__tag" aria-hidden="true"><span>客</span><span>户</span></div>
                <div class="customer-hero__name">${esc(name)}</div>
              </div>
        """.trimIndent()

    /** 记帐或仍有未结金额时输出「未结帐款」一行 */
    private fun buildOpenCreditHtml(payStatus: String, openCredit: Double?): String {
        val s = payStatus.trim().lowercase()
        // The status is compared trimmed and lower-cased. The row appears for on_credit even when
        // open_credit is null or zero, printing ¥0.00. It also appears for any other status when
        // open_credit is positive.
        if (s != "on_credit" && !((openCredit ?: 0.0) > 0.0)) return ""
        return "<div><span>$OPEN_CREDIT_LABEL</span><span>${money(openCredit ?: 0.0)}</span></div>"
    }

    private fun buildPackagingFeeHtml(
        pkgLabel: String,
        perPair: Double,
        qty: Int,
        total: Double,
        pkgEnabled: Boolean,
        qtyUnit: String,
    ): String {
        // Prints nothing when packaging is disabled, the quantity is zero or less, or the total is
        // not positive. The total is printed as passed, not recomputed, so a fee supplied by the
        // sale may differ from qty × rate. When computed locally, 3 units at 2.0 print "3 双 × 2.00
        // = ¥6.00".
        if (!pkgEnabled || qty <= 0 || total <= 0.0) return ""
        return "<div><span>${esc(pkgLabel)}</span><span>$qty ${esc(qtyUnit)} × ${fmt2(perPair)} = ${money(total)}</span></div>"
    }

    /**
     * Takes the quantities and totals that build already computed, so the section totals use the
     * sale's stored totals when they exist rather than re-summing the rows.
     */
    private fun buildLinesHtml(
        sale: OfflineSale,
        lineMode: String,
        shipQty: Int,
        shipTotal: Double,
        retQty: Int,
        retTotal: Double,
        qtyUnit: String,
        printSkuImage: Boolean,
    ): String {
        val items = sale.items
        // An empty item list yields one placeholder row instead of empty sections.
        if (items.isEmpty()) {
            return "<tr><td colspan=\"5\" class=\"empty\">无明细</td></tr>"
        }
        // A null line_kind counts as shipped. Only the exact value "return" goes into the returns
        // section.
        val shipRows = items.filter { (it.line_kind ?: "sale") != "return" }
        val retRows = items.filter { (it.line_kind ?: "sale") == "return" }
        // The shipped section comes before returns, and each section with its header row is
        // emitted only when it has at least one row.
        val parts = buildList {
            if (shipRows.isNotEmpty()) {
                add("""<tr class="sec"><td colspan="5">出货</td></tr>""")
                if (lineMode == "summary") {
                    add(summaryRow("出货合计", shipQty, shipTotal, false, qtyUnit))
                } else {
                    shipRows.forEach { add(detailRow(it, false, printSkuImage)) }
                    add(sectionTotalRow("出货合计", shipQty, shipTotal, false))
                }
            }
            if (retRows.isNotEmpty()) {
                add("""<tr class="sec"><td colspan="5">退货</td></tr>""")
                if (lineMode == "summary") {
                    add(summaryRow("退货合计", retQty, retTotal, true, qtyUnit))
                } else {
                    retRows.forEach { add(detailRow(it, true, printSkuImage)) }
                    add(sectionTotalRow("退货合计", retQty, retTotal, true))
                }
            }
        }
        return parts.joinToString("").ifEmpty {
            "<tr><td colspan=\"5\" class=\"empty\">无明细</td></tr>"
        }
    }

    /**
     * Sizes are written as CSS pixels at 96 dpi. In raster mode they are converted through
     * ReceiptPaper.cssPx; otherwise they are used as-is, raised to at least 1.
     */
    private fun px(designAt96Dpi: Int, raster: Boolean): Int =
        if (raster) ReceiptPaper.cssPx(designAt96Dpi) else designAt96Dpi.coerceAtLeast(1)

    /**
     * Forwards to px with the arguments swapped. tablePx below does the same.
     */
    private fun shellPx(raster: Boolean, designAt96Dpi: Int): Int = px(designAt96Dpi, raster)

    /**
     * build passes printWidthPx as paperWidthPx. Screen preview wins over raster when both flags
     * are set: it centres a white card that is capped at the viewport width minus 16px. Raster
     * pins html and body to the exact pixel width. Plain print sizes them in millimetres.
     */
    private fun shellCss(paperMm: Int, paperWidthPx: Int, screenPreview: Boolean, raster: Boolean): String {
        val fs = shellPx(raster, 12)
        val bodyRule = when {
            screenPreview -> """
  html {
    margin: 0 !important; padding: 0 !important;
    width: 100% !important; min-width: 0 !important; max-width: 100% !important;
    overflow-x: hidden !important;
    background: #f4f4f5;
  }
  body {
    margin: 0 !important; padding: 10px 0 20px !important;
    width: 100% !important; min-width: 0 !important; max-width: 100% !important;
    overflow-x: hidden !important;
    display: flex; justify-content: center; align-items: flex-start;
    font-family: "PingFang SC", "Microsoft YaHei", "Helvetica Neue", Arial, sans-serif; color: #000; background: #f4f4f5;
  }
  .receipt {
    display: block; width: ${paperWidthPx}px; max-width: calc(100% - 16px);
    margin: 0 auto; padding: 6px 8px 10px; font-size: ${fs}px; line-height: 1.3; font-weight: 400;
    background: #fff; box-shadow: 0 1px 6px rgba(0,0,0,0.08); border-radius: 4px;
  }
"""
            raster -> """
  html {
    margin: 0 !important; padding: 0 !important;
    width: ${paperWidthPx}px !important; min-width: ${paperWidthPx}px !important; max-width: ${paperWidthPx}px !important;
    overflow-x: hidden !important;
  }
  body {
    margin: 0 !important; padding: 0 !important;
    width: ${paperWidthPx}px !important; min-width: ${paperWidthPx}px !important; max-width: ${paperWidthPx}px !important;
    overflow-x: hidden !important;
    font-family: "PingFang SC", "Microsoft YaHei", "Helvetica Neue", Arial, sans-serif; color: #000; background: #fff;
    -webkit-font-smoothing: none; font-smooth: never; text-rendering: geometricPrecision;
  }
  .receipt { display: block; width: 100%; max-width: 100%; margin: 0; padding: 0 0 ${shellPx(raster, 8)}px 0; font-size: ${fs}px; line-height: 1.3; font-weight: 400; }
"""
            else -> """
  html, body {
    margin: 0 !important; padding: 0 !important;
    width: ${paperMm}mm !important; min-width: ${paperMm}mm !important; max-width: ${paperMm}mm !important;
    overflow-x: hidden !important; background: #fff;
    font-family: "PingFang SC", "Microsoft YaHei", "Helvetica Neue", Arial, sans-serif; color: #000;
  }
  .receipt { display: block; width: 100%; max-width: 100%; margin: 0; padding: 0 0 ${shellPx(raster, 8)}px 0; font-size: ${fs}px; line-height: 1.3; font-weight: 400; background: #fff; }
"""
        }
        // The print media query uses the same unit choice: pixels in raster mode, millimetres
        // otherwise. @page always uses the paper width in millimetres with a fixed 297mm height.
        val printUnit = if (raster) "px" else "mm"
        val printWidth = if (raster) "${paperWidthPx}px" else "${paperMm}$printUnit"
        return """
  * { box-sizing: border-box; -webkit-print-color-adjust: exact; print-color-adjust: exact; margin: 0; padding: 0; }
  $bodyRule
  .brand-row {
    display: flex; align-items: center; justify-content: center; gap: ${shellPx(raster, 5)}px;
    border-bottom: ${shellPx(raster, 1)}px solid #000; padding: ${shellPx(raster, 2)}px 0 ${shellPx(raster, 4)}px; margin: 0 0 ${shellPx(raster, 5)}px; min-width: 0;
  }
  .brand-row .logo {
    width: ${shellPx(raster, 18)}px; height: ${shellPx(raster, 18)}px; object-fit: contain; flex-shrink: 0;
    image-rendering: -webkit-optimize-contrast;
  }
  .brand-row .title {
    min-width: 0; flex: 1; font-size: ${fs}px; font-weight: 700; line-height: 1.2;
    white-space: nowrap; overflow: hidden; text-overflow: ellipsis;
  }
  .customer-hero {
    display: flex; align-items: stretch; min-height: ${shellPx(raster, 34)}px;
    border: ${shellPx(raster, 1)}px solid #000; margin: 0 0 ${shellPx(raster, 6)}px; overflow: hidden;
  }
  .customer-hero__tag {
    flex-shrink: 0; width: ${shellPx(raster, 18)}px; display: flex; flex-direction: column;
    align-items: center; justify-content: center; gap: ${shellPx(raster, 1)}px;
    border-right: ${shellPx(raster, 1)}px solid #000; font-size: ${fs}px; line-height: 1; color: #000; padding: ${shellPx(raster, 2)}px 0;
  }
  .customer-hero__name {
    flex: 1; display: flex; align-items: center; justify-content: center;
    font-size: ${shellPx(raster, 19)}px; font-weight: 700; line-height: 1.15; word-break: break-all; padding: ${shellPx(raster, 3)}px ${shellPx(raster, 6)}px;
  }
  .meta { margin: 0 0 ${shellPx(raster, 5)}px; font-size: ${fs}px; }
  .meta div { display: flex; justify-content: space-between; gap: ${shellPx(raster, 6)}px; margin: ${shellPx(raster, 1)}px 0; padding: 0; }
  .meta div > span:last-child { text-align: right; word-break: break-all; font-family: "Consolas", "Courier New", monospace; }
  .section { margin: ${shellPx(raster, 6)}px 0 ${shellPx(raster, 2)}px; font-weight: 700; font-size: ${fs}px; border-top: ${shellPx(raster, 1)}px solid #000; padding-top: ${shellPx(raster, 4)}px; }
  .policy { margin-top: ${shellPx(raster, 6)}px; padding: ${shellPx(raster, 4)}px 0; border: ${shellPx(raster, 1)}px solid #000; font-size: ${fs}px; text-align: center; }
  .policy strong { display: block; margin-bottom: ${shellPx(raster, 2)}px; font-weight: 600; }
  .footer, .extra-foot { margin-top: ${shellPx(raster, 5)}px; font-size: ${shellPx(raster, 10)}px; white-space: pre-wrap; text-align: center; }
  .mp-foot { margin-top: ${shellPx(raster, 8)}px; border-top: ${shellPx(raster, 1)}px solid #000; padding-top: ${shellPx(raster, 6)}px; text-align: center; }
  .mp-foot .qr {
    width: ${shellPx(raster, 121)}px; height: ${shellPx(raster, 121)}px; object-fit: contain; display: block; margin: 0 auto ${shellPx(raster, 4)}px;
    image-rendering: pixelated; image-rendering: crisp-edges;
  }
  .mp-foot .cap { font-size: ${fs}px; font-weight: 600; margin-bottom: ${shellPx(raster, 4)}px; }
  .mp-foot .promo { font-size: ${shellPx(raster, 10)}px; line-height: 1.4; text-align: center; white-space: pre-wrap; word-break: break-word; }
  .toolbar { padding: 8px; text-align: center; background: #f1f5f9; border-bottom: 1px solid #e2e8f0; }
  .toolbar button { padding: 8px 16px; font-size: 14px; cursor: pointer; border: none; border-radius: 8px; background: #d97706; color: #fff; }
  @media print {
    .toolbar { display: none !important; }
    html, body {
      width: $printWidth !important; min-width: $printWidth !important; max-width: $printWidth !important;
      margin: 0 !important; padding: 0 !important; overflow: hidden !important;
      display: block !important; background: #fff !important;
    }
    .receipt { width: 100% !important; max-width: 100% !important; margin: 0 !important; padding: 0 0 ${shellPx(raster, 8)}px 0 !important; box-shadow: none !important; }
  }
  @page { size: ${paperMm}mm 297mm; margin: 0; }
  """
    }

    private fun tablePx(raster: Boolean, designAt96Dpi: Int): Int = px(designAt96Dpi, raster)

    /**
     * Scales through the same px rule as shellCss, so table text at design size 12 matches the
     * body text in every mode.
     */
    private fun tableCss(raster: Boolean): String {
        val fs = tablePx(raster, 12)
        return """
  table { width: 100%; max-width: 100%; border-collapse: collapse; font-size: ${fs}px; font-weight: 400; table-layout: auto; }
  col.c-qty { width: 1%; }
  col.c-unit { width: 1%; }
  col.c-amt { width: 1%; }
  th { text-align: left; border-bottom: ${tablePx(raster, 1)}px solid #000; padding: ${tablePx(raster, 3)}px 0; color: #000; font-weight: 700; font-size: ${fs}px; }
  td { padding: ${tablePx(raster, 3)}px 0; vertical-align: top; border-bottom: ${tablePx(raster, 1)}px solid #000; word-break: normal; color: #000; }
  th.art, td.art { padding-right: ${tablePx(raster, 4)}px; }
  th.spec, td.spec { padding-right: ${tablePx(raster, 4)}px; }
  th.qty, td.qty { padding-left: ${tablePx(raster, 2)}px; padding-right: ${tablePx(raster, 2)}px; }
  th.unit, td.unit { padding-right: ${tablePx(raster, 3)}px; }
  tr.sec td { border-bottom: none; padding-top: ${tablePx(raster, 6)}px; font-weight: 700; font-size: ${fs}px; text-align: center; color: #000; }
  tr.sec-total td { border-top: ${tablePx(raster, 1)}px solid #000; border-bottom: none; font-weight: 700; font-size: ${fs}px; padding-top: ${tablePx(raster, 3)}px; padding-bottom: ${tablePx(raster, 4)}px; }
  tr.sec-total td.amt { white-space: nowrap; }
  th.art, th.qty, th.spec { white-space: nowrap; }
  td.qty, th.qty { text-align: center; font-weight: 600; white-space: nowrap; }
  td.unit { text-align: right; font-size: ${fs}px; white-space: nowrap; }
  th.unit { text-align: right; white-space: nowrap; }
  td.amt { text-align: right; white-space: nowrap; word-break: keep-all; font-size: ${fs}px; font-weight: 600; font-variant-numeric: tabular-nums; }
  th.amt { text-align: right; white-space: nowrap; font-variant-numeric: tabular-nums; }
  td.art { font-family: "Consolas", "Courier New", monospace; font-size: ${fs}px; font-weight: 600; min-width: ${tablePx(raster, 44)}px; overflow-wrap: anywhere; word-break: normal; }
  td.art .art-with-img { display: flex; flex-direction: column; align-items: flex-start; gap: ${tablePx(raster, 2)}px; }
  td.art .sku-thumb { width: ${tablePx(raster, 28)}px; height: ${tablePx(raster, 28)}px; object-fit: cover; display: block; border: ${tablePx(raster, 1)}px solid #000; }
  td.spec { font-size: ${fs}px; white-space: nowrap; }
  td.spec .spec-c { display: inline-block; max-width: ${tablePx(raster, 72)}px; white-space: normal; word-break: keep-all; overflow-wrap: break-word; }
  td.spec .spec-z { display: inline-block; max-width: ${tablePx(raster, 46)}px; white-space: nowrap; overflow: hidden; text-overflow: ellipsis; vertical-align: bottom; }
  .sum-row, .empty { text-align: center; padding: ${tablePx(raster, 6)}px 0 !important; border: none !important; font-size: ${fs}px; }
  .amount-box { margin-top: ${tablePx(raster, 5)}px; border: ${tablePx(raster, 1)}px solid #000; padding: ${tablePx(raster, 3)}px; }
  .amount-box div { display: flex; justify-content: space-between; gap: ${tablePx(raster, 6)}px; margin: ${tablePx(raster, 2)}px 0; padding: 0; font-size: ${fs}px; }
  .amount-box div > span:last-child { text-align: right; flex-shrink: 0; white-space: nowrap; font-weight: 600; }
  .amount-box .net { font-weight: 700; font-size: ${tablePx(raster, 15)}px; margin-top: ${tablePx(raster, 2)}px; padding-top: ${tablePx(raster, 4)}px; border-top: ${tablePx(raster, 1)}px solid #000; }
"""
    }

    /** 店铺小程序码图片 URL */
    fun merchantShopWxacodeUrl(username: String, width: Int = 280): String {
        // The username is URL-encoded as UTF-8 so spaces and symbols survive inside the query
        // parameter. The width is passed through unchanged.
        val enc = URLEncoder.encode(username, "UTF-8")
        return "${"https://shop-backend.example/api".trimEnd('/')}/public/order-pickup/shop-wxacode?username=$enc&width=$width&mode=png"
    }

    /**
     * Returns the full sale receipt document. screenPreview and raster pick the layout mode.
     * qrPng, when non-empty, replaces the fetched QR image with an inline data URL. origin is not
     * read in this body.
     */
    fun build(
        sale: OfflineSale,
        paper: String,
        platformLogoUrl: String,
        origin: String = "https://shop-backend.example",
        screenPreview: Boolean = false,
        raster: Boolean = false,
        /** 小程序码 PNG，非空时内嵌为 data URL 优先使用 */
        qrPng: ByteArray? = null,
    ): String {
        // Any paper value other than "thermal76" falls back to 72mm.
        val paperMm = when (paper) {
            "thermal76" -> 76
            else -> 72
        }
        // Converts millimetres to CSS pixels at 96 dpi: 72 / 25.4 × 96 ≈ 272.13, which rounds to
        // 272, and 76 mm gives 287.
        val paperWidthPx = (paperMm / 25.4f * 96f).roundToInt()
        // Raster mode takes its width from ReceiptPaper.layoutWidthPx instead of the 96-dpi
        // conversion.
        val printWidthPx = if (raster) ReceiptPaper.layoutWidthPx(paper) else paperWidthPx
        val payLabel = PAY_LABEL[sale.pay_status] ?: sale.pay_status
        // A missing completed_at prints the current device time.
        val completedAt = sale.completed_at?.let { fmtCst(it) } ?: fmtCst(Date())
        // The order number prefers display_no, then short_code, then sale_no.
        val orderNo = (sale.display_no ?: sale.short_code ?: sale.sale_no).trim()
        val customer = (sale.customer_name ?: "散客").trim().ifEmpty { "散客" }
        val shopDisplay = (sale.shop_name ?: "").trim()
        val settings = sale.receipt_settings
        val lineMode = resolveLineMode(settings)
        val qtyUnit = resolveQtyUnit(settings)
        // The QR code is shown unless show_mp_qr is explicitly false. SKU images print only when
        // print_sku_image is explicitly true, so the two settings default in opposite directions.
        val showMpQr = settings?.show_mp_qr != false
        val printSkuImage = settings?.print_sku_image == true
        val barkerPromo = resolvePromo(settings?.promo_text)
        val footerText = (settings?.footer_text ?: "").trim()
        // Logo fallback order is the shop avatar, then platformLogoUrl, then a fixed default
        // image.
        var shopLogoUrl = (sale.shop_avatar ?: "").trim()
        if (shopLogoUrl.isEmpty()) shopLogoUrl = platformLogoUrl.trim()
        if (shopLogoUrl.isEmpty()) {
            shopLogoUrl = "https://static-cdn.example/admin/platform-logo.png"
        }
        val brandAlt = shopDisplay.ifEmpty { "档口" }
        val merchantUsername = (sale.shop_username ?: "").trim()
        // Embedded PNG bytes are used even when show_mp_qr is false. The generated URL is used
        // only when QR is enabled and a shop username exists; otherwise there is no QR image.
        val qrSrc = when {
            qrPng != null && qrPng.isNotEmpty() ->
                "data:image/png;base64," + Base64.encodeToString(qrPng, Base64.NO_WRAP)
            showMpQr && merchantUsername.isNotEmpty() -> merchantShopWxacodeUrl(merchantUsername, 280)
            else -> ""
        }

        // Uses the same split as buildLinesHtml. Quantities are always summed from the items,
        // while totals prefer ship_total and return_total and fall back to the sum of subtotals.
        val shipRows = sale.items.filter { (it.line_kind ?: "sale") != "return" }
        val retRows = sale.items.filter { (it.line_kind ?: "sale") == "return" }
        val shipQty = shipRows.sumOf { it.qty }
        val retQty = retRows.sumOf { it.qty }
        val shipTotal = sale.ship_total ?: shipRows.sumOf { it.subtotal }
        val retTotal = sale.return_total ?: retRows.sumOf { it.subtotal }

        // Packaging is enabled unless explicitly false. An empty label gets the default, but an
        // all-space label is kept. Any basis other than "per_scan" is treated as "per_return".
        val pkgEnabled = settings?.packaging_fee_enabled != false
        val pkgLabel = settings?.packaging_fee_label?.ifEmpty { "包装扣费" } ?: "包装扣费"
        val pkgBasis = if (settings?.packaging_fee_basis == "per_scan") "per_scan" else "per_return"
        val pkgPerPair = settings?.packaging_fee_per_pair ?: 0.0
        val pkgNote = settings?.packaging_fee_note?.trim().orEmpty()
        // per_scan uses sale.packaging_qty (null gives 0). per_return charges per returned unit,
        // so 3 returned units at 2.0 give 6.0.
        val pkgQty = when {
            pkgBasis == "per_scan" -> sale.packaging_qty ?: 0
            else -> retQty
        }
        // A packaging_fee stored on the sale overrides the local calculation, even when packaging
        // is disabled in settings.
        val pkgTotal = sale.packaging_fee ?: run {
            if (pkgEnabled && pkgPerPair > 0.0 && pkgQty > 0) pkgQty * pkgPerPair else 0.0
        }
        // The policy box depends only on pkgTotal, whereas the fee row also checks pkgEnabled. So
        // a stored fee with packaging disabled prints the policy but not the row.
        val packagingFootnote = if (pkgTotal > 0) {
            """<div class="policy">
    <strong>${esc(pkgLabel)}：${fmt2(pkgPerPair)} 元/${esc(qtyUnit)}</strong>
    ${esc(pkgNote)}
  </div>"""
        } else ""

        // These three builders only format HTML. All amounts and quantities are fixed above, so
        // call order does not matter.
        val tableBody = buildLinesHtml(sale, lineMode, shipQty, shipTotal, retQty, retTotal, qtyUnit, printSkuImage)
        val packagingRow = buildPackagingFeeHtml(pkgLabel, pkgPerPair, pkgQty, pkgTotal, pkgEnabled, qtyUnit)
        val openCreditRow = buildOpenCreditHtml(sale.pay_status, sale.open_credit)

        val docTitle = if (shopDisplay.isNotEmpty()) {
            "$shopDisplay · 销售小票 · $payLabel"
        } else {
            "销售小票 · $payLabel"
        }

        val hasMpFoot = qrSrc.isNotEmpty() || barkerPromo.isNotEmpty()
        val mpFootHtml = if (!hasMpFoot) "" else {
            val qrBlock = if (qrSrc.isNotEmpty()) {
                // The caption prefers the shop name, then the shop username, then a generic scan
                // hint.
                val cap = when {
                    shopDisplay.isNotEmpty() -> "<div class=\"cap\">${esc(shopDisplay)}</div>"
                    merchantUsername.isNotEmpty() -> "<div class=\"cap\">${esc(merchantUsername)}</div>"
                    else -> "<div class=\"cap\">扫码进档口小程序</div>"
                }
                """<img class="qr" src="${esc(qrSrc)}" alt="档口小程序码" />
    <div class="cap">扫码进档口</div>
    $cap"""
            } else ""
            val promoBlock = if (barkerPromo.isNotEmpty()) {
                """<div class="promo">${esc(barkerPromo)}</div>"""
            } else ""
            """<div class="mp-foot">
    $qrBlock
    $promoBlock
  </div>"""
        }

        val footExtra = if (footerText.isNotEmpty()) {
            """<div class="extra-foot">${esc(footerText)}</div>"""
        } else ""

        // Screen preview follows the device width, raster fixes the viewport to the layout pixel
        // width, and print declares the paper width in millimetres.
        val viewportWidth = when {
            screenPreview -> "width=device-width, initial-scale=1"
            raster -> "width=$printWidthPx, initial-scale=1, maximum-scale=1"
            else -> "width=${paperMm}mm, initial-scale=1"
        }

        // The net line prints sale.total_amount directly; it is not derived from the ship, return
        // and packaging figures shown above it.
        return """
<!DOCTYPE html>
<html lang="zh-CN"><head>
<meta charset="utf-8"/>
<meta name="viewport" content="$viewportWidth"/>
<title>销售小票 ${esc(orderNo)}</title>
<style>
  ${shellCss(paperMm, printWidthPx, screenPreview, raster)}
  ${tableCss(raster)}
</style>
</head><body>
<div class="receipt">
  <div class="brand-row">
    <img class="logo" src="${esc(shopLogoUrl)}" alt="${esc(brandAlt)}" />
    <div class="title">${esc(docTitle)}</div>
  </div>
  ${customerHero(customer)}
  <div class="meta">
    <div><span>单号</span><span>${esc(orderNo)}</span></div>
    <div><span>时间</span><span style="font-family:inherit">${esc(completedAt)}</span></div>
  </div>
  <div class="section">明细</div>
  <table>
    ${tableColgroup()}
    ${tableHead(qtyUnit)}
    <tbody>$tableBody</tbody>
  </table>
  <div class="section">款项</div>
  <div class="amount-box">
    $packagingRow
    <div class="net"><span>$NET_LABEL</span><span>${money(sale.total_amount)}</span></div>
    <div><span>结算方式</span><span>${esc(payLabel)}</span></div>
    $openCreditRow
  </div>

  $packagingFootnote

  $mpFootHtml
  $footExtra
</div>
</body></html>""".trim()
    }

    /**
     * Same format as money but without the currency sign, as used throughout buildVisit.
     */
    private fun plainMoney(n: Double?): String =
        String.format(Locale.US, "%.2f", n ?: 0.0)

    /**
     * The shop and customer names come from order first and fall back to counter. Only counter's
     * items are itemised, while order contributes just its number, total and payment label.
     */
    fun buildVisit(order: OfflineSale, counter: OfflineSale, paper: String): String {
        val mm = if (paper == "thermal76") 76 else 72
        val shop = (order.shop_name ?: counter.shop_name ?: "").trim()
        val name = (order.customer_name ?: counter.customer_name ?: "散客").trim().ifEmpty { "散客" }
        val ciShipRows = counter.items.filter { (it.line_kind ?: "sale") != "return" }
        val ciShip = ciShipRows.sumOf { it.qty }
        // Items with a null line_kind fall outside this filter, consistent with the shipped filter
        // above.
        val ciRetRows = counter.items.filter { (it.line_kind ?: "") == "return" }
        val ciRet = ciRetRows.sumOf { it.qty }
        // The packaging fee comes only from the stored counter.packaging_fee; no per-unit
        // calculation is done here.
        val pkg = counter.packaging_fee ?: 0.0
        // Shipped, return and packaging rows are omitted when their quantity or fee is zero.
        // Returns print with a leading minus, and each total prefers the stored value over the
        // summed subtotals.
        return """<!DOCTYPE html><html><head><meta charset="utf-8"/>
<style>@page{size:${mm}mm auto;margin:0}body{width:${mm}mm;margin:0;padding:3mm;font-family:sans-serif;font-size:13px;color:#000}
h1{font-size:16px;text-align:center;margin:0}h2{font-size:18px;margin:4px 0}.sec{margin-top:8px;border-top:1px dashed #000;padding-top:6px}
.row{display:flex;justify-content:space-between}</style></head><body>
<h1>${esc(shop)}</h1><div style="text-align:center">取货小票</div><h2>${esc(name)}</h2>
<div class="sec"><b>配货单 ${esc(order.getDisplayNo())}</b>
<div class="row"><span>应付</span><span>${plainMoney(order.total_amount)}</span></div>
<div class="row"><span>结算</span><span>${esc(payLabel(order.pay_status))}</span></div></div>
<div class="sec"><b>线下单 ${esc(counter.getDisplayNo())}</b>
${if (ciShip > 0) """<div class="row"><span>出货 $ciShip</span><span>${plainMoney(counter.ship_total ?: ciShipRows.sumOf { it.subtotal })}</span></div>""" else ""}
${if (ciRet > 0) """<div class="row"><span>退货 $ciRet</span><span>-${plainMoney(counter.return_total ?: ciRetRows.sumOf { it.subtotal })}</span></div>""" else ""}
${if (pkg > 0) """<div class="row"><span>包装扣费</span><span>${plainMoney(pkg)}</span></div>""" else ""}
<div class="row"><span>应付</span><span>${plainMoney(counter.total_amount)}</span></div>
<div class="row"><span>结算</span><span>${esc(payLabel(counter.pay_status))}</span></div></div>
<div class="sec" style="text-align:center">两笔分别入帐</div>
</body></html>""".trim()
    }

    /**
     * Unknown status codes print as the raw code.
     */
    private fun payLabel(status: String) = PAY_LABEL[status] ?: status

    /**
     * String overload of esc with the same four replacements. Kotlin picks it over the Any?
     * version whenever the argument is a non-null String.
     */
    private fun esc(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * SimpleDateFormat uses the JVM default time zone here, because no zone is set on it.
     */
    private fun fmtCst(d: Date): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(d)

    private fun fmtCst(iso: String): String {
        val parsed = runCatching {
            // Tries an offset timestamp first, with "Z" rewritten to "+00:00". If that fails, the
            // text is parsed as a local date-time in the system zone. Text that fits neither falls
            // back to the current time instead of throwing.
            val inst = OffsetDateTime.parse(iso.replace("Z", "+00:00")).toInstant()
            Date.from(inst)
        }.getOrElse {
            runCatching {
                val ldt = LocalDateTime.parse(iso)
                Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant())
            }.getOrNull() ?: Date()
        }
        return fmtCst(parsed)
    }
}
