/*
 * Shows a bottom sheet for editing an order note of at most NOTE_MAX Unicode code points, drawn
 * over a dimmed full-screen backdrop. The draft text lives in local state, seeded from initial and
 * reset whenever initial changes. Typing and quick-phrase taps both pass through clipCodePoints,
 * and the counter uses the same code-point measure, so edits cannot push the note past the cap.
 * Cancel calls onCancel without the draft, and Done hands the trimmed draft to onDone.
 */
package com.kk.pda.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kk.pda.ui.theme.kkAccent
import com.kk.pda.ui.theme.kkMuted
import com.kk.pda.ui.theme.kkText

/**
 * The cap is counted in code points, not UTF-16 chars, so an emoji stored as a surrogate pair uses
 * one unit of it.
 */
private const val NOTE_MAX = 99

/**
 * Counts code points over the whole string. For example, "a😀" gives 2 here, while s.length gives
 * 3.
 */
private fun codePointLen(s: String): Int = s.codePointCount(0, s.length)

/**
 * Returns s unchanged when it is within max. Otherwise it walks one code point at a time so the
 * cut never splits a surrogate pair. For example, with max 2, "a😀b" moves i to 1 and then to 3,
 * and returns "a😀".
 */
private fun clipCodePoints(s: String, max: Int): String {
    if (codePointLen(s) <= max) return s
    var n = 0
    var i = 0
    // Stops once n reaches max, leaving i at the char index just past the max-th code point.
    while (i < s.length && n < max) {
        n++
        i += Character.charCount(s.codePointAt(i))
    }
    return s.substring(0, i)
}

/** 本单备注：底部浮层 + 常用短语 + 完成/取消。 */
@Composable
fun SaleNoteSheet(
    initial: String,
    phrases: List<String>,
    onCancel: () -> Unit,
    onDone: (String) -> Unit,
) {
    // remember has no key, so draft survives recomposition. The LaunchedEffect keyed on initial
    // replaces draft, and drops unsaved edits, when the caller passes a new initial.
    var draft by remember { mutableStateOf(initial) }
    LaunchedEffect(initial) { draft = initial }

    // Counted on every recomposition, so the counter follows each edit.
    val codePoints = codePointLen(draft)
    // Blank phrases are removed before the limit is applied, so up to six non-blank chips appear.
    val quick = phrases.filter { it.isNotBlank() }.take(6)

    // The backdrop has no click handler. The sheet is placed at the bottom by its own align,
    // whatever contentAlignment says.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0x73000000)),
        contentAlignment = Alignment.TopStart,
    ) {
        // navigationBarsPadding and imePadding lift the sheet clear of the system bar and the
        // on-screen keyboard.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("本单备注", color = kkText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Shows the code-point count, matching the unit that clipping enforces.
                Text("$codePoints/$NOTE_MAX", color = kkMuted, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            BasicTextField(
                value = draft,
                onValueChange = { draft = clipCodePoints(it, NOTE_MAX) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 96.dp)
                    .background(Color(0xFFF4F4F5), RoundedCornerShape(12.dp))
                    .border(1.dp, Color(0xFFE4E4E7), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                textStyle = TextStyle(color = kkText, fontSize = 14.sp, lineHeight = 20.sp),
                cursorBrush = SolidColor(kkAccent),
                decorationBox = { inner ->
                    Box {
                        // The hint shows only while draft is empty. inner() is drawn after it, so
                        // the text field sits on top.
                        if (draft.isEmpty()) {
                            Text("客户可见：印在小票与电子账单", color = kkMuted, fontSize = 14.sp)
                        }
                        inner()
                    }
                },
            )
            if (quick.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                @OptIn(ExperimentalLayoutApi::class)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    quick.forEach { p ->
                        Text(
                            p,
                            modifier = Modifier
                                .background(Color(0xFFFFF7ED), RoundedCornerShape(8.dp))
                                .border(1.dp, Color(0xFFFDBA74), RoundedCornerShape(8.dp))
                                .clickable {
                                    // A blank draft is replaced by the phrase. Otherwise the
                                    // phrase is appended after a single space. For example, "少冰 "
                                    // plus "打包" gives "少冰 打包". A phrase that is already present is
                                    // appended again.
                                    val joined = when {
                                        draft.isBlank() -> p
                                        else -> "${draft.trimEnd()} $p"
                                    }
                                    // Trimming first and then clipping means a phrase added near
                                    // the cap loses its tail.
                                    draft = clipCodePoints(joined.trim(), NOTE_MAX)
                                }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            color = kkAccent,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons take weight 1f, so they split the row width equally around the 8dp
                // spacer.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .background(Color.White, RoundedCornerShape(12.dp))
                        .border(1.dp, Color(0xFFE4E4E7), RoundedCornerShape(12.dp))
                        .clickable(onClick = onCancel),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("取消", color = kkMuted, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
                Spacer(Modifier.width(8.dp))
                // onDone receives the draft with leading and trailing whitespace removed, so a
                // note of only spaces arrives as an empty string.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .background(kkAccent, RoundedCornerShape(12.dp))
                        .clickable { onDone(draft.trim()) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("完成", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
