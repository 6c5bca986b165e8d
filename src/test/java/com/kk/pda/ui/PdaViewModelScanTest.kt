/*
 * Exercises PdaViewModel.submit across the scan code families, plus the ticket edits around them.
 * Each scan() waits for a toast containing the given text and for busy to clear, so a test reads
 * as a list of codes and the messages they must produce. Follow-up asserts read the model's flows,
 * the stores it writes, and ScanCodes.classifyScanRaw directly.
 */
package com.kk.pda.ui

import com.kk.pda.data.InventoryMode
import com.kk.pda.data.LastModeStore
import com.kk.pda.scan.ScanCodes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Scans of each family, mode switch, quantity, manual pick, customer bind, line and packaging edits, reset. */
@RunWith(RobolectricTestRunner::class)
class PdaViewModelScanTest : PdaViewModelTestBase() {

    @Test
    fun stockInAddsUpTheInboundLineAndClearEmptiesIt() {
        login()
        switchTo(InventoryMode.stock_in)
        vm.setQty("3")
        scan("A1001-BK-40", "入库 真皮休闲鞋 黑色/40 +3 → 本行×3 → 库存23.0")
        // The KKS: form resolves to the same SKU and merges into the same line. Qty was reset to 1
        // after the first scan, so the line is 3 + 1 = 4 and stock goes from 23 to 24.
        scan("KKS:A1001-BK-40", "入库 真皮休闲鞋 黑色/40 +1 → 本行×4 → 库存24.0")
        assertEquals(listOf(4), vm.inboundItems.value.map { it.qty })
        vm.clearInbound()
        assertTrue(vm.inboundItems.value.isEmpty())
    }

    @Test
    fun stockOutTakesStockAndReportsAShortfall() {
        login()
        switchTo(InventoryMode.stock_out)
        scan("A1001-BK-40", "出库 真皮休闲鞋 黑色/40 -1 → 库存19.0")
        scan("C3003-RD-37", "库存不足")
        // A shortfall does not offer manual pick, unlike an unknown code.
        assertFalse(vm.offerPick.value)
    }

    @Test
    fun saleAndReturnScansKeepSeparateLines() {
        login()
        scan("A1001-BK-40", "出货 真皮休闲鞋 黑色/40 +1 → 本行×1")
        scan("A1001-BK-40", "出货 真皮休闲鞋 黑色/40 +1 → 本行×2")
        // The RET, prefix opens a return line kept apart from the sale line of the same SKU.
        scan("RET,A1001-BK-40", "退货 真皮休闲鞋 黑色/40 +1 → 本行×1")
        assertEquals(listOf("sale" to 2, "return" to 1), vm.localItems.value.map { it.lineKind to it.qty })
        // Short prefixed codes are inventory scans, not plain pickup codes.
        assertEquals(ScanCodes.Family.INVENTORY, ScanCodes.classifyScanRaw("RET;B20"))
        assertEquals(ScanCodes.Family.INVENTORY, ScanCodes.classifyScanRaw("KKS;12"))
    }

    @Test
    fun customerAndOrderCodesBindAndPlatformPickCountsTheOrder() {
        login()
        scan("KKC:C202", "已选客户 张三")
        assertEquals("张三", vm.session.value.customer_name)
        scan("KKO:PO2501001", "已绑定配货单 PO2501001")
        // Binding the order brings in its lines as kind order: SKU 101 with 2 and SKU 105 with 1.
        assertEquals(listOf(101L to 2, 105L to 1), vm.localItems.value.filter { it.lineKind == "order" }.map { it.skuId to it.qty })
        switchTo(InventoryMode.platform_pick)
        // Picking counts against the order quantity, 1 of 2, and adds no new line, so the ticket
        // still has two lines.
        scan("A1001-BK-40", "拣货 真皮休闲鞋 黑色/40 → 1/2")
        assertEquals(2, vm.localItems.value.size)
    }

    @Test
    fun pickupCodesVerifyOrSayWhyNot() {
        login()
        scan("KKPAID:A7K29Q", "核销成功 · PO2501001 · 现付")
        scan("C9X41T", "PO2501003 已核销")
        // A code that was already verified still gets the success tone, while an expired one gets
        // the error tone.
        assertEquals(ToastTone.SUCCESS, vm.toast.value?.tone)
        scan("D2E68W", "PO2501004 取货码已过期")
        assertEquals(ToastTone.ERROR, vm.toast.value?.tone)
    }

    @Test
    fun switchedModeIsRememberedAndRestoredOnTheNextLogin() {
        login()
        switchTo(InventoryMode.sale_return)
        assertEquals(InventoryMode.sale_return, LastModeStore.load(app))
        assertEquals("已切换到 退货", vm.logs.value.first().text)
        scan("A1001-BK-40", "退货 真皮休闲鞋 黑色/40 +1 → 本行×1")
        // A restarted ShopServer starts with an idle session, so the sale_return mode can only
        // come back from LastModeStore at login.
        stubs.ShopServer.start() // a fresh server: its session starts idle again
        login(mode = "sale_return")
    }

    @Test
    fun anUnknownCodeOffersManualPickWhichAddsTheChosenSku() {
        login()
        scan("ZZ-NOT-A-SKU", "无法识别的货码")
        assertTrue(vm.offerPick.value)
        assertTrue(vm.authed.value)
        vm.openPick()
        assertTrue(vm.pickOpen.value && !vm.offerPick.value)
        val product = runBlocking { vm.searchPick("A1001") }.single()
        assertEquals(4, product.skus.size)
        vm.setQty("2")
        // SKU 103 is added with the qty set just before it, and qty then returns to "1".
        expectToast("出货 真皮休闲鞋 白色/40 +2 → 本行×2") { vm.commitPick(103) }
        assertFalse(vm.pickOpen.value)
        assertEquals("1", vm.qty.value)
    }

    @Test
    fun customerPickerBindsTheChosenCustomer() {
        login()
        vm.setCustomerPickerOpen(true)
        val c = runBlocking { vm.customersApi.list("鑫源") }.items.single()
        expectToast("已选 鑫源鞋业") { vm.bindCustomer(c.id) }
        assertEquals(201L, vm.session.value.customer_id)
    }

    @Test
    fun qtyKeepsFourDigitsAndAScanNeverSendsLessThanOne() {
        login()
        // Non-digits are dropped and the rest is cut to four digits: "12a345" becomes "12345",
        // then "1234".
        vm.setQty("12a345")
        assertEquals("1234", vm.qty.value)
        vm.setQty("0")
        // A qty of "0" still scans as +1, and qty is then reset to "1".
        scan("A1001-BK-40", "出货 真皮休闲鞋 黑色/40 +1 → 本行×1")
        assertEquals("1", vm.qty.value)
    }

    @Test
    fun whileBusyAScanOrResetIsDropped() {
        login()
        var reset: Boolean? = null
        // The second submit and the reset arrive while the first scan is busy, so both are
        // dropped: reset reports false and only SKU 101 reaches the ticket.
        vm.submit("A1001-BK-40")
        vm.submit("A1001-BK-41")
        vm.reset { reset = it }
        assertEquals(false, reset)
        until("scan done") { !vm.busy.value && vm.localItems.value.isNotEmpty() }
        assertEquals(listOf(101L), vm.localItems.value.map { it.skuId })
    }

    @Test
    fun lineQtyEditClampsAndZeroDeletesTheLine() {
        login()
        scan("A1001-BK-40", "本行×1")
        vm.openQtyEdit(vm.localItems.value.single())
        // 12000 is clamped to 9999 and the editor stays open with that value; a negative value
        // then deletes the line and closes the editor.
        expectToast("真皮休闲鞋 × 9999") { vm.confirmQtyEdit(12000) }
        assertEquals(listOf(9999), vm.localItems.value.map { it.qty })
        assertEquals(9999, vm.qtyEdit.value?.qty)
        expectToast("已删除") { vm.confirmQtyEdit(-3) }
        assertTrue(vm.localItems.value.isEmpty())
        assertNull(vm.qtyEdit.value)
    }

    @Test
    fun packagingScansCountAndTheBadgeEditSetsOrClears() {
        login()
        scan("KKPKG:", "包装扣费 ×1")
        scan("BZ01", "包装扣费 ×2")
        vm.openPackagingQtyEdit()
        // The packaging editor opens with the current count of 2, which the two packaging scans
        // produced.
        assertEquals(QtyEditState(0, "packaging", "包装扣费", null, null, 2), vm.qtyEdit.value)
        expectToast("包装扣费 × 5") { vm.confirmQtyEdit(5) }
        assertEquals(5, vm.session.value.packaging_qty)
        // Zero clears the packaging charge rather than deleting a line.
        expectToast("已清除包装扣费") { vm.confirmQtyEdit(0) }
        assertEquals(0, vm.session.value.packaging_qty)
        assertNull(vm.qtyEdit.value)
    }

    @Test
    fun resetClearsTheTicket() {
        login()
        scan("KKC:C201", "已选客户")
        scan("A1001-BK-40", "本行×1")
        assertEquals(true, outcome<Unit> { cb -> vm.reset { cb(it, null) } }.first)
        assertTrue(vm.localItems.value.isEmpty())
        assertNull(vm.session.value.offline_sale_id)
        assertNull(vm.session.value.customer_id)
    }
}
