/*
 * Checks the receipt encoders. Sale, test and inbound slips must be GBK text framed by an ESC @
 * init and a GS V cut. A bitmap must become a GS v 0 raster block. Each HTML builder must give
 * balanced markup with user text escaped. assertWellFormed is a small tag-stack check, not a full
 * parser.
 */
package com.kk.pda.print

import android.graphics.Bitmap
import android.graphics.Color
import com.kk.pda.data.OfflineSale
import com.kk.pda.data.OfflineSaleItem
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.charset.Charset

@RunWith(RobolectricTestRunner::class)
class ReceiptEscPosTest {

    private val gbk = Charset.forName("GBK")

    /**
     * The customer name carries markup characters and the shop name a double blank, so one sale
     * probes both HTML escaping and blank folding.
     */
    private val sale = OfflineSale(
        id = 1, sale_no = "S-1", scan_code = "KKS:1",
        customer_name = "王<b>&", shop_name = "好鞋  档口", pay_status = "paid", total_amount = 123.5,
        items = listOf(OfflineSaleItem(id = 1, art_no = "A1", color = "红", size = "M", qty = 2, subtotal = 123.5)),
    )

    private fun assertFramed(bytes: ByteArray) {
        assertArrayEquals("starts with ESC @", byteArrayOf(0x1B, 0x40), bytes.copyOfRange(0, 2))
        // The cut pair is followed by one trailing byte, so it sits at the third- and
        // second-to-last positions.
        val tail = bytes.copyOfRange(bytes.size - 3, bytes.size - 1)
        assertArrayEquals("ends with GS V", byteArrayOf(0x1D, 0x56), tail)
    }

    @Test
    fun saleReceiptIsGbkTextWithAmountsBetweenInitAndCut() {
        val bytes = ReceiptEscPos.fromSale(sale)
        assertFramed(bytes)
        val text = String(bytes, gbk)
        assertTrue(text.contains("A1 红/M"))
        assertTrue(text.contains("123.50"))
        // runs of blanks fold to one space; characters are not spaced apart
        assertTrue(text.contains("好鞋 档口"))
    }

    @Test
    fun testSlipAndInboundSlipAreFramedGbkText() {
        val slip = ReceiptEscPos.testSlip("BT-58")
        assertFramed(slip)
        assertTrue(String(slip, gbk).contains("BT-58"))
        assertTrue(String(slip, gbk).contains("19.00"))

        val lines = listOf(InboundSlipLine("跑鞋", "货号 A1", 3), InboundSlipLine("拖鞋", "", 2))
        val inbound = ReceiptEscPos.inboundSlip(lines, "thermal58")
        assertFramed(inbound)
        val text = String(inbound, gbk)
        assertTrue(text.contains("跑鞋 货号 A1"))
        // The empty spec adds no text, so only padding blanks separate the name from its quantity.
        assertTrue(Regex("拖鞋 +2\n").containsMatchIn(text))
        // The two lines hold 3 + 2 = 5 pairs, and that sum must appear after the last dashed rule.
        assertTrue(text.substringAfterLast("-----").contains("5\n")) // the total under the rule
    }

    @Test
    fun bitmapBecomesRasterStrips() {
        // With 16 pixels a row takes 2 bytes, and the lone black pixel at the left edge sets the
        // high bit of the first byte, 0x80.
        val bmp = Bitmap.createBitmap(16, 3, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        bmp.setPixel(0, 0, Color.BLACK)
        val bytes = ReceiptEscPos.fromBitmap(bmp)
        assertFramed(bytes)
        // GS v 0 m, 2 bytes a row, 3 rows (last ink row + margin, capped at the height), then the dots
        val at = (0 until bytes.size - 8).first { bytes[it] == 0x1D.toByte() && bytes[it + 1] == 0x76.toByte() }
        // After GS v 0 come the mode byte 0, then width 2,0 (2 bytes, low byte first), then height
        // 3,0 (3 rows), then the row data 0x80, 0x00.
        assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0, 2, 0, 3, 0, 0x80.toByte(), 0), bytes.copyOfRange(at, at + 10))
    }

    @Test
    fun htmlReceiptsAreWellFormedWithEscapedText() {
        val lines = listOf(InboundSlipLine("<i>鞋", "a&b", 1))
        for (html in listOf(
            ReceiptEscPos.buildTextHtml(sale),
            ReceiptHtml.build(sale, "thermal72", ""),
            ReceiptEscPos.inboundSlipHtml(lines),
        )) {
            assertWellFormed(html)
            assertFalse(html.contains("<b>&") || html.contains("<i>鞋"))
        }
        assertTrue(ReceiptEscPos.buildTextHtml(sale).contains("王&lt;b&gt;&amp;"))
        assertTrue(ReceiptEscPos.inboundSlipHtml(lines).contains("&lt;i&gt;鞋"))
    }

    private fun assertWellFormed(html: String) {
        assertTrue(html.trimStart().startsWith("<!DOCTYPE html>"))
        // Style blocks, comments and the doctype are removed first because their text may hold <
        // or > that are not tags.
        val markup = html.replace(Regex("(?s)<style.*?</style>|<!--.*?-->|<!DOCTYPE[^>]*>"), "")
        val open = ArrayDeque<String>()
        for (m in Regex("<(/?)([a-zA-Z][a-zA-Z0-9]*)[^<>]*?(/?)>").findAll(markup)) {
            val (close, name, self) = m.destructured
            when {
                // Self-closed and void elements are never pushed, so they need no closing tag.
                self == "/" || name.lowercase() in VOID -> Unit
                // A closing tag must match the innermost open one; an unmatched close pops null
                // and fails, with the tag text as the message.
                close == "/" -> assertEquals(m.value, open.removeLastOrNull(), name.lowercase())
                else -> open.addLast(name.lowercase())
            }
        }
        assertTrue("unclosed $open", open.isEmpty())
        // A < not followed by a letter, / or ! is text that slipped through unescaped.
        assertFalse("stray < or >", Regex("<[^a-zA-Z/!]").containsMatchIn(markup))
    }

    private companion object {
        val VOID = setOf("meta", "img", "hr", "br", "link", "col", "input")
    }
}
