/*
 * Covers checkout flows that end in a printed receipt. Each test logs in, pairs the model with a
 * PrintAgent on a free port, builds a ticket by scanning, then waits in jobs() until the agent
 * holds the HTML and checks its heading. The last two tests cover the pairing itself: pings,
 * unpairing, and how notifyPrintFailure sorts print failures by reason.
 */
package com.kk.pda.ui

import com.kk.pda.data.InventoryMode
import com.kk.pda.print.AgentFailureReason
import com.kk.pda.print.AgentPairStore
import java.time.Duration
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Checkout, visit checkout, platform settle, bill preview and stock-in slip, printed through stubs.PrintAgent. */
@RunWith(RobolectricTestRunner::class)
class PdaViewModelCheckoutTest : PdaViewModelTestBase() {

    @Test
    fun checkoutCompletesTheSaleOnceAndPrintsItsReceipt() {
        login()
        pairAgent()
        scan("A1001-BK-40", "本行×1")
        expectToast("出单 0001 · 已付 · ¥128.00") { vm.completeSale("paid") }
        assertTrue(jobs(1).single().contains("销售小票 0001"))
        assertTrue(vm.localItems.value.isEmpty())
        // A second completion of the same closed ticket is refused until the ticket is reset.
        expectToast("本单已出，请重置开新单") { vm.completeSale("paid") }
    }

    @Test
    fun visitCheckoutSettlesOrderAndCounterSaleOnOneSlip() {
        login()
        pairAgent()
        scan("KKO:PO2501001", "已绑定配货单")
        scan("OUT,B2002-GY-40", "本行×1")
        // One call settles both the bound order and the counter line, and prints them on a single
        // slip under the pickup code.
        expectToast("已打一张 · 两笔记帐") { vm.checkoutVisit("on_credit") }
        assertTrue(jobs(1).single().contains("取货小票 A7K29Q"))
        assertTrue(vm.localItems.value.isEmpty())
        assertNull(vm.session.value.order_id)
    }

    @Test
    fun settlingAPlatformOrderNeedsAnOrderAndAPayThenPrintsItsReceipt() {
        login()
        pairAgent()
        expectToast("请先扫绑单码 KKO") { vm.settlePlatformOrder("paid") }
        scan("KKO:PO2501001", "已绑定配货单")
        // "unpaid" is refused with a prompt to choose paid or on credit.
        expectToast("请选择现付或记帐") { vm.settlePlatformOrder("unpaid") }
        expectToast("已核销 · PO2501001 · 记帐") { vm.settlePlatformOrder("on_credit") }
        assertTrue(jobs(1).single().contains("取货小票 PO2501001"))
        assertTrue(vm.localItems.value.none { it.lineKind == "order" })
    }

    @Test
    fun billPreviewLoadsTheDraftAndPrintsWithoutClosing() {
        login()
        pairAgent()
        scan("A1001-BK-40", "本行×1")
        vm.previewBill()
        until("preview") { vm.previewSale.value != null && !vm.busy.value }
        assertEquals(listOf(101L), vm.previewSale.value!!.items.map { it.product_sku_id })
        vm.printPreview()
        // Printing the preview leaves previewSale set; only closePreview clears it.
        assertTrue(jobs(1).single().contains("预览 0001"))
        assertNotNull(vm.previewSale.value)
        vm.closePreview()
        assertNull(vm.previewSale.value)
    }

    @Test
    fun stockInListPrintsThroughTheAgent() {
        login()
        pairAgent()
        switchTo(InventoryMode.stock_in)
        expectToast("还没有入库明细") { vm.printInbound() }
        scan("B2002-GY-39", "入库 运动跑鞋")
        vm.printInbound()
        val job = jobs(1).single()
        assertTrue(job.contains("入库清单") && job.contains("运动跑鞋"))
    }

    @Test
    fun agentPairsIsPingedAndUnpairs() {
        login()
        val port = pairAgent("t1")
        assertEquals(true, vm.agentOnline.value)
        assertEquals(port, AgentPairStore.load(app)!!.port)
        stubs.PrintAgent.stop()
        // Running the main looper 15 seconds forward lets a scheduled ping find the stopped agent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        until("ping sees the agent gone") { vm.agentOnline.value == false }
        assertEquals(AgentFailureReason.OFFLINE, vm.agentLinkIssue.value)
        vm.clearAgentPair()
        assertNull(vm.agentPair.value)
        assertNull(vm.agentOnline.value)
        assertNull(AgentPairStore.load(app))
        stubs.PrintAgent.start(port, "t1")
        // The agent is back on the same port, but the scanned token is wrong, so the pair is saved
        // and the link issue becomes UNAUTHORIZED.
        scan("KKP:127.0.0.1:$port|wrong", "配对已保存，但连不上")
        assertEquals(AgentFailureReason.UNAUTHORIZED, vm.agentLinkIssue.value)
    }

    @Test
    fun printFailuresSayWhetherTheAgentTookTheJob() {
        login()
        pairAgent()
        val pair = vm.agentPair.value!!
        // SERVER_ERROR means the agent took the job, so no link issue is set. TIMEOUT flags the
        // link but keeps the pair. UNAUTHORIZED drops the pair both in memory and in storage.
        vm.notifyPrintFailure(AgentFailureReason.SERVER_ERROR, pair)
        assertTrue(vm.toast.value!!.text.startsWith("搭档已接收，小票机未出纸"))
        assertNull(vm.agentLinkIssue.value)
        vm.notifyPrintFailure(AgentFailureReason.TIMEOUT, pair)
        assertTrue(vm.toast.value!!.text.startsWith("搭档未接收"))
        assertEquals(AgentFailureReason.TIMEOUT, vm.agentLinkIssue.value)
        assertEquals(pair, vm.agentPair.value)
        vm.notifyPrintFailure(AgentFailureReason.UNAUTHORIZED, pair)
        assertNull(vm.agentPair.value)
        assertNull(AgentPairStore.load(app))
        assertEquals(AgentFailureReason.UNAUTHORIZED, vm.agentLinkIssue.value)
    }
}
