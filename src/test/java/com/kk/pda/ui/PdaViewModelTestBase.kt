package com.kk.pda.ui

import android.app.Application
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.kk.pda.data.AuthStore
import com.kk.pda.data.InventoryMode
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** FileProvider caches its roots statically, and Robolectric gives each test another cacheDir. */
internal fun forgetFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** Drives a PdaViewModel against stubs.ShopServer: the main looper is run in 50 ms steps while waiting. */
abstract class PdaViewModelTestBase {
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var vm: PdaViewModel
    /** Every toast text shown since the last [expectToast] / [scan] began. */
    private val toasts = mutableListOf<String>()

    @Before
    fun startServer() {
        stubs.ShopServer.start()
    }

    @After
    fun stopStandIns() {
        stubs.PrintAgent.stop()
        stubs.ShopServer.stop()
    }

    private fun noteToast() {
        if (::vm.isInitialized) vm.toast.value?.text?.let { if (toasts.lastOrNull() != it) toasts += it }
    }

    protected fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            noteToast()
            if (cond()) return
            assertTrue("timed out waiting for $what; toasts: $toasts", System.currentTimeMillis() < end)
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    protected fun expectToast(text: String, action: () -> Unit) {
        toasts.clear()
        action()
        until("toast '$text'") { toasts.any { text in it } && !vm.busy.value }
    }

    protected fun scan(code: String, toast: String) = expectToast(toast) { vm.submit(code) }

    protected fun <T> outcome(call: ((Boolean, T?) -> Unit) -> Unit): Pair<Boolean, T?> {
        var got: Pair<Boolean, T?>? = null
        call { ok, msg -> got = ok to msg }
        until("a result") { got != null }
        return got!!
    }

    /** A fresh model logged in as the seed owner, with boot (session, restored mode, update check) done. */
    protected fun login(mode: String = "offline_sale"): PdaViewModel {
        AuthStore.clearToken(app) // from the login screen: no token a model could boot with
        vm = PdaViewModel(app)
        vm.login("demo", "demo123") { _, _ -> }
        until("boot") { vm.session.value.mode == mode && vm.updateAvailable.value != null && vm.meLabel.value.isNotEmpty() }
        vm.dismissToast()
        return vm
    }

    protected fun switchTo(m: InventoryMode) {
        vm.switchMode(m)
        until("mode ${m.name}") { vm.session.value.mode == m.name && vm.logs.value.firstOrNull()?.text?.startsWith("已切换到") == true }
    }

    protected fun pairAgent(token: String = "t1"): Int {
        val port = stubs.PrintAgent.start(0, token)
        scan("KKP:127.0.0.1:$port|$token", "已配对搭档 127.0.0.1:$port")
        return port
    }

    protected fun jobs(n: Int): List<String> {
        until("$n print job(s)") { stubs.PrintAgent.jobs.size >= n }
        return stubs.PrintAgent.jobs
    }
}
