/*
 * Provides two bottom sheets for choosing a piece count, both drawn over a translucent full-screen
 * scrim that dismisses on tap, and both cleaning typed text through normalizeQtyDraft. NextQtyPad
 * keeps its own draft and passes a value clamped to 1..9999 to onCommit from a preset tap, the
 * confirm button, the keyboard Done action or a line break arriving in the input. QtyEditSheet
 * edits a draft seeded from QtyEditState.qty with minus and plus steppers, presets and typed
 * digits, and reports the result through PdaViewModel.confirmQtyEdit, or leaves through
 * closeQtyEdit. Drafts live only in remembered Compose state, so nothing leaves either sheet until
 * one of those callbacks fires.
 */
package com.kk.pda.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.kk.pda.ui.theme.kkAccent
import com.kk.pda.ui.theme.kkBg
import com.kk.pda.ui.theme.kkCardBg
import com.kk.pda.ui.theme.kkCardBorder
import com.kk.pda.ui.theme.kkFg
import com.kk.pda.ui.theme.kkMuted
import kotlinx.coroutines.delay

/**
 * Tapping one of these commits it at once instead of loading it into the draft, and a preset is
 * highlighted only while the draft text equals its number.
 */
private val NEXT_QTY_PRESETS = listOf(1, 2, 3, 5, 10)

/**
 * Keeps only digits, returns null when more than four remain so callers keep their previous draft,
 * returns an empty string when none remain, and strips leading zeros but keeps a lone zero.
 * Examples: "0012" gives "12", "000" gives "0", "1a2b" gives "12", "12345" gives null. The cap is
 * checked after filtering, so non-digit characters never count toward the four digits.
 */
fun normalizeQtyDraft(raw: String): String? {
    val digits = raw.filter { ch -> ch.isDigit() }
    if (digits.length > 4) return null
    if (digits.isEmpty()) return ""
    val noLeading = digits.trimStart('0')
    return noLeading.ifEmpty { "0" }
}

/**
 * 连续扫码前设置下次件数的底部面板，打开后输入框自动获取焦点。
 */
@Composable
fun NextQtyPad(
    current: String,
    onDismiss: () -> Unit,
    onCommit: (String) -> Unit,
) {
    // Seeds the draft from current clamped to 1..9999, with "1" when it doesn't parse; e.g. "0"
    // becomes "1", "20000" becomes "9999", "abc" becomes "1".
    var draft by remember { mutableStateOf(current.toIntOrNull()?.coerceIn(1, 9999)?.toString() ?: "1") }
    // The starting value is selected, so the first digit typed replaces it.
    var selection by remember { mutableStateOf(TextRange(0, draft.length)) }
    // Remembered so the same instance sees every edit in turn; each raw change is passed to
    // guard.onRaw with the previous draft and the current time, and a Reject result drops the
    // change before normalization.
    val guard = remember { QtyTypeGuard() }
    val focus = remember { FocusRequester() }
    // Set when a line break has already committed, so the next Done action does not commit a
    // second time; Done clears it again.
    var ignoreDone by remember { mutableStateOf(false) }

    // Runs once when the pad enters composition: waits 120 ms, then asks the input to take focus,
    // swallowing any exception requestFocus throws so the pad stays usable without focus.
    LaunchedEffect(Unit) {
        delay(120)
        runCatching { focus.requestFocus() }
    }

    // Every commit path ends here: the value is clamped to 1..9999 and anything that doesn't
    // parse, including an empty draft, becomes "1"; e.g. "0" commits as "1".
    fun commit(value: String) {
        onCommit(value.toIntOrNull()?.coerceIn(1, 9999)?.toString() ?: "1")
    }
    // Padding for the keyboard and navigation bar keeps the bottom-aligned sheet above both.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .imePadding()
            .navigationBarsPadding(),
    ) {
        // Full-screen clickable layer under the sheet; taps outside the sheet land here and
        // dismiss without committing.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable { onDismiss() },
        )
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
            color = kkCardBg,
        ) {
            // Scrollable so every control stays reachable when the keyboard inset leaves little
            // height.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
                    .padding(bottom = 12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("件数", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("下次扫码、选货用这个数", color = kkMuted, fontSize = 12.sp)
                    }
                    TextButton(onClick = onDismiss) { Text("关闭") }
                }
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    NEXT_QTY_PRESETS.forEach { preset ->
                        val sel = draft == preset.toString()
                        // Presets and the confirm button are non-focusable, so tapping them never
                        // pulls focus away from the input.
                        Surface(
                            onClick = { commit(preset.toString()) },
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp)
                                .focusProperties { canFocus = false },
                            shape = RoundedCornerShape(12.dp),
                            color = if (sel) Color(0xFFFFF7ED) else kkCardBg,
                            border = BorderStroke(1.dp, if (sel) kkAccent else kkCardBorder),
                        ) {
                            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                                Text(
                                    preset.toString(),
                                    fontSize = 16.sp,
                                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                                    color = if (sel) kkAccent else kkFg,
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = kkCardBg,
                    border = BorderStroke(1.dp, kkCardBorder),
                ) {
                    // The field is rebuilt each composition from draft and selection, so only text
                    // that passes the guard and normalizeQtyDraft ever shows; a rejected or
                    // over-long edit leaves the displayed text unchanged.
                    BasicTextField(
                        value = TextFieldValue(draft, selection),
                        onValueChange = { field ->
                            val value = field.text
                            if (guard.onRaw(draft, value, System.currentTimeMillis()) is QtyTypeResult.Reject) return@BasicTextField
                            val next = normalizeQtyDraft(value) ?: return@BasicTextField
                            draft = next
                            selection = field.selection
                            // A line break from the scanner/keyboard commits right away; the following Done is skipped once.
                            if (value.any { it == '\n' || it == '\r' }) {
                                // The line break itself is not a digit, so it is already stripped
                                // from next; e.g. "12\n" stores and commits "12".
                                ignoreDone = true
                                commit(next)
                            }
                        },
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp)
                            .focusRequester(focus)
                            .focusProperties { canFocus = true }
                            .testTag("quickQtyInput"),
                        singleLine = true,
                        textStyle = TextStyle(
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                            color = kkFg,
                            textAlign = TextAlign.Center,
                        ),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                if (!ignoreDone) commit(draft)
                                ignoreDone = false
                            },
                        ),
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Commits the current draft; the label shows the draft as typed, which commit may
                // still clamp, e.g. an empty draft commits "1".
                Button(
                    onClick = { commit(draft) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .focusProperties { canFocus = false },
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = kkAccent),
                ) {
                    Text("设为 $draft 件", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * 件数编辑面板（底部弹出），可手输数字，或用加减与预设按钮调整。
 */
@Composable
fun QtyEditSheet(state: QtyEditState, vm: PdaViewModel = viewModel()) {
    // Seeded once from state.qty with negatives raised to 0; remember has no key, so a different
    // state passed while the sheet stays composed does not reset the draft.
    var draft by remember { mutableStateOf(state.qty.coerceAtLeast(0).toString()) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .imePadding()
            .navigationBarsPadding(),
    ) {
        // Tapping outside the sheet calls closeQtyEdit without confirming the draft.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable { vm.closeQtyEdit() },
        )
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
            color = kkCardBg,
        ) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
                    .padding(bottom = 24.dp),
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(state.name, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The color/size line appears when either part is non-blank, and a null
                        // part prints as empty, so color "Red" with size null shows "Red/".
                        if (!state.color.isNullOrBlank() || !state.size.isNullOrBlank()) {
                            Text("${state.color ?: ""}/${state.size ?: ""}", color = kkMuted, fontSize = 14.sp)
                        }
                    }
                    TextButton(onClick = { vm.closeQtyEdit() }) { Text("关闭") }
                }
                Spacer(Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Minus treats an empty or unparsable draft as 0 and never goes below 0: ""
                    // becomes "0", "1" becomes "0", "0" stays "0".
                    Surface(
                        onClick = { draft = ((draft.toIntOrNull() ?: 0) - 1).coerceAtLeast(0).toString() },
                        modifier = Modifier.size(64.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = kkBg,
                        border = BorderStroke(1.dp, kkCardBorder),
                    ) {
                        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                            Text("−", fontSize = 30.sp, fontWeight = FontWeight.Bold, color = kkFg)
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Surface(
                        modifier = Modifier.width(140.dp).height(64.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = kkCardBg,
                        border = BorderStroke(1.dp, kkCardBorder),
                    ) {
                        // Typed text goes through normalizeQtyDraft, and a null result (more than
                        // four digits) keeps the previous draft; Done confirms the parsed draft,
                        // sending 0 when the draft is empty.
                        BasicTextField(
                            value = draft,
                            onValueChange = { raw -> draft = normalizeQtyDraft(raw) ?: return@BasicTextField },
                            modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                            singleLine = true,
                            textStyle = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.Bold, color = kkFg, textAlign = TextAlign.Center),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            keyboardActions = KeyboardActions(onDone = { vm.confirmQtyEdit(draft.toIntOrNull() ?: 0) }),
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // Plus caps at 9999, the same ceiling as four typed digits: "9999" stays
                    // "9999", "" becomes "1".
                    Surface(
                        onClick = { draft = ((draft.toIntOrNull() ?: 0) + 1).coerceAtMost(9999).toString() },
                        modifier = Modifier.size(64.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = kkBg,
                        border = BorderStroke(1.dp, kkCardBorder),
                    ) {
                        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                            Text("+", fontSize = 30.sp, fontWeight = FontWeight.Bold, color = kkFg)
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Unlike NextQtyPad, presets here only load the draft; nothing is confirmed
                    // until Done or the confirm button.
                    listOf(1, 2, 3, 5, 10, 20).forEach { value ->
                        val sel = draft == value.toString()
                        Surface(
                            onClick = { draft = value.toString() },
                            modifier = Modifier.weight(1f).height(48.dp),
                            shape = RoundedCornerShape(12.dp),
                            color = if (sel) Color(0xFFFFF7ED) else kkCardBg,
                            border = BorderStroke(1.dp, kkCardBorder),
                        ) {
                            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                                Text(value.toString(), fontSize = 16.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal, color = if (sel) kkAccent else kkFg)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Cancel leaves through closeQtyEdit, the same call the scrim and the close
                    // button make, so the draft is discarded.
                    OutlinedButton(
                        onClick = { vm.closeQtyEdit() },
                        modifier = Modifier.weight(1f).height(56.dp),
                        shape = RoundedCornerShape(12.dp),
                    ) { Text("取消") }
                    // Sends the draft parsed as an integer, with empty meaning 0, and the label
                    // shows that same parsed number, so "" reads as 0 both on the button and in
                    // the call.
                    Button(
                        onClick = { vm.confirmQtyEdit(draft.toIntOrNull() ?: 0) },
                        modifier = Modifier.weight(1f).height(56.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = kkAccent),
                    ) { Text("确定（${draft.toIntOrNull() ?: 0}）", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}
