/*
 * Runs MainActivity in Robolectric against stubs.ShopServer and walks login, the 收银 and 设置 tabs
 * and their sheets. Most steps tap on-screen text, and the checks read both the shown text and
 * PdaViewModel's state values. Each test gets a freshly seeded server from the outer rule before
 * the inner compose rule launches the activity. Network answers come back on other threads and
 * land on the main looper, so the tests wait with until, which sleeps and advances frames, rather
 * than with compose's waitUntil. Some steps, such as submitting a scanned code, call the view
 * model on the UI thread directly.
 */
package com.kk.pda.ui

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.kk.pda.MainActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The login and home screens and their sheets, driven through MainActivity against stubs.ShopServer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ScreensTest {
    /**
     * Starts a ShopServer seeded afresh for every test and stops it after the test. As the outer
     * rule it runs before MainActivity is launched, so the app's first requests find the server.
     */
    private val server = object : ExternalResource() {
        override fun before() {
            // start also points the kk.api.base property at the new port; the slow-search test
            // swaps that property to redirect one request.
            stubs.ShopServer.start()
            // AndroidViewModelFactory caches the first test's Application in a static; without this
            // reset every later test's view model would work on that old Application and its stores.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
        }
        override fun after() { stubs.ShopServer.stop() }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The server rule is outermost, so it starts first and stops only after the activity rule has
     * finished.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /**
     * This is a getter, so each read asks the activity's ViewModelProvider and gets the same
     * PdaViewModel the screens use.
     */
    private val model get() = ViewModelProvider(compose.activity)[PdaViewModel::class.java]

    /**
     * True when any node's text equals text exactly; it reads the current tree without waiting.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = until { has(text) }

    /**
     * Returns every Text string in the tree, node by node, as a snapshot to compare before and
     * after a late result arrives.
     */
    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    // Compose's waitUntil only advances the frame clock; the view model's results land on the main looper.
    private fun until(cond: () -> Boolean) {
        // Gives up after 15 s of wall time, and check then throws "timed out".
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            frame()
        }
    }

    private fun frame() {
        // The real sleep gives server and background threads time to answer; the frame advance and
        // waitForIdle then let posted results recompose.
        Thread.sleep(20)
        compose.mainClock.advanceTimeByFrame()
        compose.waitForIdle()
    }

    private fun login() {
        // The first two text fields on the login screen take the account and the password;
        // demo/demo123 is ShopServer's seeded owner account.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("demo")
        fields[1].performTextInput("demo123")
        compose.onNodeWithText("登录").performClick()
        until { model.authed.value }
        // Boot ends by restoring the last mode; a scan before that would race its session refresh.
        until { model.session.value.mode != "idle" }
    }

    private fun tab(name: String, shows: String) {
        // A toast lies over the top row after login; a tap would only dismiss it.
        compose.runOnUiThread { model.dismissToast() }
        // name is the exact text of the tab, and shows is a text the opened tab renders; waiting
        // for it confirms the switch.
        compose.onNodeWithText(name).performClick()
        waitFor(shows)
    }

    private fun scanTab() = tab("收银", "选客")

    private fun settingsTab() = tab("设置", "小票出口")

    private fun submit(code: String) {
        // Waits for any running request to finish, then hands the code to submit on the UI thread.
        until { !model.busy.value }
        compose.runOnUiThread { model.submit(code) }
    }

    /** Logs in, opens the pick sheet, searches [artNo] and returns the matcher of its result row. */
    private fun searchPick(artNo: String): SemanticsMatcher {
        login()
        scanTab()
        // 下 opens the pick sheet; its search field is found as the text-input node that also has
        // the text 输入货号.
        compose.onNodeWithText("下").performClick()
        compose.onNode(hasSetTextAction() and hasText("输入货号")).performTextInput(artNo)
        // After typing, the search field also holds artNo, so excluding nodes with a set-text
        // action leaves only the clickable result row.
        val product = hasText(artNo) and hasClickAction() and !hasSetTextAction()
        until { compose.onAllNodes(product).fetchSemanticsNodes().isNotEmpty() }
        return product
    }

    private fun scanOneLine() {
        // A1001-BK-40 is seeded SKU 101, 真皮休闲鞋 in black size 40; waiting on busy lets its request
        // finish before the caller goes on.
        submit("A1001-BK-40")
        waitFor("真皮休闲鞋")
        until { !model.busy.value }
    }

    @Test
    fun loginOpensHomeAndBothTabsRender() {
        // Waits for the login screen before anything is typed.
        waitFor("账号密码")
        login()
        settingsTab()
        assertTrue(has("账号") && has("重置本单"))
        scanTab()
        assertTrue(has("入库") && has("销售"))
    }

    @Test
    fun wrongPasswordShowsItsErrorAndTheRightOneLogsIn() {
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("demo")
        fields[1].performTextInput("wrong")
        compose.onNodeWithText("登录").performClick()
        // ShopServer answers 401 to the wrong password; the screen must show 账号或密码错误, stay
        // unauthenticated and keep the form.
        waitFor("账号或密码错误")
        assertFalse(model.authed.value)
        assertTrue(has("账号密码"))
        // Replacement clears the wrong password, where performTextInput would append to it.
        fields[1].performTextReplacement("demo123")
        compose.onNodeWithText("登录").performClick()
        until { model.authed.value }
    }

    @Test
    fun customerPickerBindsTheTappedCustomer() {
        login()
        scanTab()
        // 散客 is the walk-in customer shown when none is bound; tapping it opens the picker, which
        // lists seeded customer 张三.
        compose.onNodeWithText("散客").performClick()
        waitFor("张三")
        compose.onNodeWithText("张三").performClick()
        until { model.session.value.customer_name == "张三" }
        // Binding a customer also closes the picker.
        assertEquals(false, model.customerPickerOpen.value)
    }

    @Test
    fun pickSheetCommitsTheChosenColourAndSize() {
        val product = searchPick("A1001")
        compose.onNode(product).performClick()
        compose.onNodeWithText("白色").performClick()
        // White size 41 of A1001 is seeded SKU 104, so the single line must carry that id and show
        // the 白色/41 label.
        compose.onNodeWithText("41").performClick()
        until { !model.pickOpen.value }
        val line = model.localItems.value.single()
        assertEquals(104L, line.skuId)
        assertTrue(has("白色/41"))
    }

    @Test
    fun productOpenedWhileASearchRunsShowsNoSearchError() {
        val product = searchPick("A1001")
        // The next search goes to a server that answers only after the product is opened.
        val release = CountDownLatch(1)
        // release holds the slow server's reply until the product sheet is open; answered confirms
        // the reply has been written.
        val answered = CountDownLatch(1)
        // Port 0 takes a free port, and a backlog of 0 uses the system default.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        slow.createContext("/") { ex ->
            release.await()
            val body = """{"items":[]}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
            answered.countDown()
        }
        slow.start()
        val shopBase = System.getProperty("kk.api.base")
        try {
            // Only requests from here on go to the slow server; the first search already went to
            // ShopServer.
            System.setProperty("kk.api.base", "http://127.0.0.1:${slow.address.port}/api")
            // Appending "-" turns the query into A1001-, which starts a new search.
            compose.onNode(hasSetTextAction() and hasText("A1001")).performTextInput("-")
            waitFor("正在搜…")
            compose.onNode(product).performClick()
            waitFor("白色")
            val shown = texts()
            release.countDown()
            answered.await()
            // About 25 frames, each with a 20 ms sleep, give the empty result time to reach the
            // screen; the snapshot taken before the reply must still match.
            repeat(25) { frame() }
            assertEquals(shown, texts())
        } finally {
            // Restores ShopServer's base and counts release down again, so a blocked handler
            // returns before stop(0).
            System.setProperty("kk.api.base", shopBase)
            release.countDown()
            slow.stop(0)
        }
    }

    @Test
    fun qtySheetSetsTheTappedLine() {
        login()
        scanTab()
        scanOneLine()
        compose.onNodeWithText("真皮休闲鞋").performClick()
        // Tapping the line opens its quantity sheet, whose confirm button carries the count: 确定（1）
        // after one scan, 确定（2） after tapping +.
        waitFor("确定（1）")
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("确定（2）").performClick()
        waitFor("×2")
        assertEquals(2, model.localItems.value.single().qty)
    }

    @Test
    fun nextQtyPadSetsTheNextQuantity() {
        login()
        scanTab()
        // The clickable node showing 1 is the quantity for the next scan; tapping it opens the 件数
        // pad.
        compose.onNode(hasText("1") and hasClickAction()).performClick()
        waitFor("件数")
        compose.onNodeWithText("5").performClick()
        compose.waitUntil(5_000) { !has("件数") }
        assertEquals("5", model.qty.value)
        // A digit typed on the keyboard replaces the shown quantity.
        compose.onNode(hasText("5") and hasClickAction()).performClick()
        waitFor("件数")
        compose.onNodeWithTag("quickQtyInput").performTextInput("7")
        compose.onNodeWithText("设为 7 件").performClick()
        compose.waitUntil(5_000) { !has("件数") }
        assertEquals("7", model.qty.value)
    }

    @Test
    fun previewSheetShowsTheBillPrintsAndCloses() {
        // PrintAgent listens on a free port and accepts only the bearer token t1.
        val port = stubs.PrintAgent.start(0, "t1")
        try {
            login()
            scanTab()
            scanOneLine()
            // Scanning a KKP: code pairs the print agent at that address with that token.
            submit("KKP:127.0.0.1:$port|t1")
            // Waits for three things: the pairing, the draft sale from the scanned line, and the
            // end of all requests.
            until { model.agentPair.value != null && model.session.value.offline_sale_id != null && !model.busy.value }
            compose.runOnUiThread { model.previewBill() }
            until { model.previewSale.value != null }
            val no = model.previewSale.value!!.getDisplayNo()
            // The sheet's title is 帐单 followed by the bill's display number.
            waitFor("帐单 $no")
            compose.onNodeWithText("打印").performClick()
            until { stubs.PrintAgent.jobs.isNotEmpty() }
            // PrintAgent keeps only jobs with non-blank html, so exactly one accepted job means
            // the print tap sent one valid request.
            assertEquals(1, stubs.PrintAgent.jobs.size)
            compose.onNodeWithText("✕").performClick()
            compose.waitUntil(5_000) { !has("帐单 $no") }
            assertNull(model.previewSale.value)
        } finally {
            stubs.PrintAgent.stop()
        }
    }

    @Test
    fun bluetoothDialogChoosesABondedPrinter() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val asked = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        // Fails if the manifest stops requesting either permission; granting them on the shadow
        // below would otherwise hide that.
        asked.forEach { assertTrue(it, requested!!.contains(it)) }
        shadowOf(app).grantPermissions(*asked)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device: BluetoothDevice = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("小票机 58")
        // One bonded device named 小票机 58, which the dialog lists by that name.
        shadowOf(adapter).setBondedDevices(setOf(device))
        login()
        settingsTab()
        compose.onNodeWithText("蓝牙小票机").performClick()
        compose.onNodeWithText("选择").performClick()
        waitFor("选择蓝牙打印机")
        compose.onNodeWithText("小票机 58").performClick()
        compose.waitUntil(5_000) { !has("选择蓝牙打印机") }
        // Choosing the device stores it as the printer and shows the 试打 button.
        assertEquals("00:11:22:33:44:55", model.btPrinter.value?.address)
        assertTrue(has("试打"))
    }

    @Test
    fun updateCardChecksDownloadsAndInstalls() {
        login()
        settingsTab()
        // The check at boot may have found the new version already.
        if (!has("新版 v2.1.58")) compose.onNodeWithText("检查更新").performClick()
        // ShopServer offers version name 2.1.58, so the card shows it once a check has run.
        waitFor("新版 v2.1.58")
        forgetFileProviderRoots()
        compose.onNodeWithText("下载升级").performClick()
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        var started: Intent? = null
        val end = System.currentTimeMillis() + 15_000
        // The download runs off the main thread. Idling the main looper every 50 ms lets its
        // result start the install intent, which is polled for up to 15 s.
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            started = app.nextStartedActivity
            Thread.sleep(50)
        }
        // If no activity started in time, started!! fails the test here with a
        // NullPointerException.
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("application/vnd.android.package-archive", started!!.type)
    }
}
