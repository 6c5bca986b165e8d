/*
 * Runs MainActivity under Robolectric on a 400×800 dp screen. Before the activity starts, the
 * ShopServer and PrintAgent stubs are started. The test then types the demo credentials, taps 登录
 * and waits for the view model to report authed. It saves PNG pictures of the screen before and
 * after login under target/.
 */
package com.kk.pda

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.kk.pda.ui.PdaViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric with the stand-ins of stubs/ running, logs in as the seed account and
 * writes pictures of the login and home screens to target/. Its name keeps it out of `mvn test`;
 * run it on request: `mvn -B test -Dtest=AppRun`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppRun {
    /**
     * Starts the stubs in before and stops them in reverse order in after. PrintAgent is started
     * with port 0 and a token, and the printed line joins its returned port and that token into a
     * KKP connection string.
     */
    private val standIns = object : ExternalResource() {
        override fun before() {
            println("shop server: " + stubs.ShopServer.start())
            println("print agent: KKP:127.0.0.1:" + stubs.PrintAgent.start(0, "run-token") + "|run-token")
        }

        override fun after() {
            stubs.PrintAgent.stop()
            stubs.ShopServer.stop()
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * standIns is the outer rule, so the stubs are running before the activity launches and stay
     * up until after it is torn down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    @Test
    fun run() {
        shot("app-login")
        // Text fields are taken in composition order: the first gets the user name and the second
        // the password.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("demo")
        fields[1].performTextInput("demo123")
        compose.onNodeWithText("登录").performScrollTo().performClick()
        val model = ViewModelProvider(compose.activity)[PdaViewModel::class.java]
        val end = System.currentTimeMillis() + 15_000
        // The loop ends only when authed is true and at least 2 s have passed (end minus 13 s).
        // For example, if login succeeds at 0.5 s, the loop keeps polling until 2 s. The check
        // fails the test if 15 s pass without authed.
        while (!model.authed.value || System.currentTimeMillis() < end - 13_000) {
            check(System.currentTimeMillis() < end) { "the login did not go through" }
            Thread.sleep(50)
            compose.waitForIdle()
        }
        shot("app-home")
    }

    private fun shot(name: String) {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // The decor view is drawn into a bitmap of its own size; native graphics mode makes
        // Robolectric render real pixels.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/$name.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${out.absolutePath}")
    }
}
