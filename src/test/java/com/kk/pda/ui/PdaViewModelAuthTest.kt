/*
 * Drives PdaViewModel through the login paths against ShopServer: password login, SMS login,
 * one-time handoff tickets, branding from the site config, and logout when the server refuses a
 * token. Each callback result is wrapped by outcome() into an ok flag plus a message or value.
 * State is read from the model's flows after until() has advanced the main looper.
 */
package com.kk.pda.ui

import com.kk.pda.data.AuthStore
import com.kk.pda.data.RegisterChallengeResp
import com.kk.pda.print.AgentPairStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Login (password, SMS, scan handoff), branding, boot, logout and the auth-failure rule. */
@RunWith(RobolectricTestRunner::class)
class PdaViewModelAuthTest : PdaViewModelTestBase() {

    @Test
    fun passwordLoginSavesTheTokenAndBootsTheHome() {
        vm = PdaViewModel(app)
        // The account name is passed with surrounding blanks and still logs in.
        assertEquals(true to null, outcome<String> { vm.login(" demo ", "demo123", it) })
        assertNotNull(AuthStore.loadToken(app))
        assertTrue(vm.authed.value)
        // boot: profile label and avatar, session with the default mode restored, update check
        until("boot") { vm.session.value.mode == "offline_sale" && vm.updateAvailable.value != null && vm.meLabel.value.isNotEmpty() }
        assertEquals("KK示范档口 · @demo", vm.meLabel.value)
        assertTrue(vm.shopAvatarUrl.value.endsWith("/public/img/shop.png"))
        assertEquals("2.1.58", vm.updateAvailable.value!!.versionName)
    }

    @Test
    fun aRefusedLoginIsLocalizedAndLeavesNoToken() {
        vm = PdaViewModel(app)
        // A blank password gets the input prompt and a wrong one the credential error; neither
        // leaves a token behind.
        assertEquals(false to "请输入账号和密码", outcome<String> { vm.login("demo", " ", it) })
        assertEquals(false to "账号或密码错误", outcome<String> { vm.login("demo", "wrong", it) })
        assertNull(AuthStore.loadToken(app))
        assertFalse(vm.authed.value)
    }

    @Test
    fun smsLoginAnswersTheCaptchaSendsTheCodeAndLogsIn() {
        vm = PdaViewModel(app)
        val ch = outcome<RegisterChallengeResp> { cb -> vm.fetchChallenge { r, _ -> cb(r != null, r) } }.second!!
        // The answer is found by summing the numbers before "=": for "3 + 4 = ?" this gives "7".
        val answer = ch.question.substringBefore("=").split("+").sumOf { it.trim().toInt() }.toString()
        // A number starting with 12 is refused for its format even when no challenge arguments are
        // passed.
        assertEquals(false to "手机号格式不正确", outcome<String> { vm.sendSmsCode("12812345678", onResult = it) })
        assertEquals(true to null, outcome<String> { vm.sendSmsCode("13800138000", ch.challenge_id, answer, it) })
        assertEquals(false to "请输入验证码", outcome<String> { vm.phoneLogin("13800138000", " ", onResult = it) })
        assertEquals(true to null, outcome<String> { vm.phoneLogin("13800138000", "138000", onResult = it) })
        assertTrue(vm.authed.value)
    }

    @Test
    fun scanLoginRedeemsAHandoffOnlyOnce() {
        vm = PdaViewModel(app)
        val ticket = vm.extractHandoff("https://kk.example/pda/login?handoff=DemoHandoff0001&v=1").first!!
        assertEquals(true to null, outcome<String> { vm.redeemHandoff(ticket, it) })
        assertTrue(vm.authed.value)
        // A second redeem of the same ticket fails and also clears the token and the authed flag.
        assertFalse(outcome<String> { vm.redeemHandoff(ticket, it) }.first)
        assertNull(AuthStore.loadToken(app))
        assertFalse(vm.authed.value)
    }

    @Test
    fun extractHandoffTellsLoginCodesFromOtherCodes() {
        vm = PdaViewModel(app)
        assertEquals(null to "空码", vm.extractHandoff("  "))
        assertTrue(vm.extractHandoff("KKP:10.0.0.2:9123|t").second!!.contains("KK搭档配对码"))
        assertTrue(vm.extractHandoff("KKPAID:A7K29Q").second!!.contains("业务扫码"))
        assertTrue(vm.extractHandoff("KKO:PO1?handoff=abc12345").second!!.contains("业务扫码"))
        // A value such as "AbC%20" is percent-decoded, trimmed and lowercased to "abc". A bad
        // escape such as %zz is kept as typed but lowercased, and the "#top" fragment is dropped.
        // A bare ticket with no handoff= is accepted as it is, in lower case.
        assertEquals("abc" to null, vm.extractHandoff("https://h/x?handoff=AbC%20&x=1"))
        assertEquals("a%zzb" to null, vm.extractHandoff("handoff=A%zzB#top"))
        assertEquals(null to "二维码未识别到 handoff", vm.extractHandoff("x?handoff=&y"))
        assertEquals("demohandoff0001" to null, vm.extractHandoff("DemoHandoff0001"))
        assertTrue(vm.extractHandoff("https://h/other").second!!.startsWith("不是登录二维码"))
    }

    @Test
    fun loginBrandingComesFromTheSiteConfig() {
        vm = PdaViewModel(app)
        until("branding") { vm.loginContactCard.value.isNotEmpty() }
        assertEquals("KK示范档口 · 收银 PDA", vm.loginBannerText.value)
        assertTrue(vm.platformLogoUrl.value.endsWith("/public/img/platform.png"))
        assertEquals("联系客服", vm.loginContactLabel.value)
    }

    @Test
    fun aTokenTheServerRefusesLogsOut() {
        AuthStore.saveToken(app, "stale-token")
        vm = PdaViewModel(app)
        // A stale saved token is refused during boot, and the model clears it without any user
        // action.
        until("logout at boot") { !vm.authed.value }
        assertNull(AuthStore.loadToken(app))

        login()
        scan("A1001-BK-40", "本行×1")
        // Swapping in a refused token under a logged-in model makes the next scan fail, log out
        // and empty the ticket lines.
        AuthStore.saveToken(app, "stale-token")
        scan("A1001-BK-40", "登录已失效")
        assertFalse(vm.authed.value)
        assertNull(AuthStore.loadToken(app))
        assertTrue(vm.localItems.value.isEmpty())
    }

    @Test
    fun logoutDropsTokenAndPairing() {
        login()
        // Pairing to a port with nothing listening still stores the pair, which logout must then
        // delete along with the token.
        scan("KKP:127.0.0.1:9|t", "配对已保存，但连不上")
        assertNotNull(AgentPairStore.load(app))
        vm.logout()
        assertFalse(vm.authed.value)
        assertNull(AuthStore.loadToken(app))
        assertNull(AgentPairStore.load(app))
        assertNull(vm.agentPair.value)
        assertEquals("", vm.meLabel.value)
    }
}
