/*
 * Composes SaleNoteSheet on its own and checks what a caller sees. A phrase chip is added to the
 * starting note with one space, an over-long paste is cut to the limit, and 完成 and 取消 reach onDone
 * and onCancel.
 */
package com.kk.pda.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SaleNoteSheet composed as a caller would, in the plain activity of createComposeRule. */
@RunWith(RobolectricTestRunner::class)
class SaleNoteSheetTest {
    // createComposeRule's ComponentActivity is not in the app's manifest.
    private val activity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Registers ComponentActivity with Robolectric's package manager so the compose rule
            // can launch it; addActivityIfNotPresent leaves an existing entry as it is.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    private val compose = createComposeRule()

    /**
     * activity is the outer rule, so its before() runs ahead of the compose rule's launch.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(activity).around(compose)

    @Test
    fun phraseAppendsLimitCutsAndButtonsHandOn() {
        var done: String? = null
        var cancelled = false
        compose.setContent {
            // The starting note ends in two spaces, yet the check after the chip tap expects
            // exactly one space between it and the phrase.
            SaleNoteSheet("少冰  ", listOf("加急", "送货"), onCancel = { cancelled = true }, onDone = { done = it })
        }
        compose.onNodeWithText("加急").performClick()
        compose.onNodeWithText("少冰 加急").assertExists()
        // 120 emoji are 240 UTF-16 chars; the note keeps the first 99 code points, no half pair.
        compose.onNode(hasSetTextAction()).performTextReplacement("😀".repeat(120))
        // The counter counts code points, so 99 emoji (198 UTF-16 chars) show as 99/99.
        compose.onNodeWithText("99/99").assertExists()
        compose.onNodeWithText("完成").performClick()
        assertEquals("😀".repeat(99), done)
        compose.onNodeWithText("取消").performClick()
        assertTrue(cancelled)
    }
}
