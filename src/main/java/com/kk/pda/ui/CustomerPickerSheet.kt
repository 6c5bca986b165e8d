/*
 * Shows a bottom sheet for choosing a customer, together with the frame that such sheets share.
 * CustomerPickerSheet keeps the query, results and error in local state and searches through
 * model.customersApi after a pause in typing. On a tap it binds the customer through the model and
 * closes the sheet. BottomSheetFrame stacks a dim backdrop, a tap-to-close strip at the top and a
 * rounded panel at the bottom. It places the caller's content in a column below the title row.
 */
package com.kk.pda.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kk.pda.data.MerchantCustomer
import com.kk.pda.ui.theme.kkCardBg
import com.kk.pda.ui.theme.kkCardBorder
import com.kk.pda.ui.theme.kkErr
import com.kk.pda.ui.theme.kkMuted
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

// 从底部弹出的选客弹窗：输入关键字搜本店客户，点一行即绑定该客户并收起。
@Composable
fun CustomerPickerSheet(model: PdaViewModel) {
    // These three values live only in this composition; the model never holds the query or the
    // results.
    var query by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var items by remember { mutableStateOf<List<MerchantCustomer>>(emptyList()) }

    // Each keystroke restarts the wait, so only a 300 ms pause sends a search; blank lists all.
    LaunchedEffect(query) {
        delay(300)
        // The query is trimmed before sending, so "  张 " searches for "张". Cancellation is
        // rethrown so that a newer keystroke, which cancels this search, neither shows an error
        // nor clears the list. Any other failure empties the list and shows the message.
        runCatching { model.customersApi.list(query.trim()).items }
            .onSuccess { items = it; error = "" }
            .onFailure { if (it is CancellationException) throw it; items = emptyList(); error = it.message ?: "加载客户失败" }
    }

    BottomSheetFrame("选客", onClose = { model.setCustomerPickerOpen(false) }, liftForKeyboard = true) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text("客户名 / 电话") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp)
        )
        Spacer(Modifier.height(8.dp))
        // A successful search resets error to empty, which removes this line again.
        if (error.isNotBlank()) Text(error, color = kkErr, fontSize = 13.sp)
        // weight(1f) gives the list the panel height left after the field and the error line, so
        // it scrolls inside the sheet instead of running off screen.
        LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // No key is given, so rows are matched by position when the results change.
            items(items) { c ->
                Surface(
                    onClick = {
                        model.bindCustomer(c.id)
                        model.setCustomerPickerOpen(false)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = kkCardBg,
                    border = BorderStroke(1.dp, kkCardBorder)
                ) {
                    Column(Modifier.padding(12.dp)) {
                        // Falls back from display name to company, then username, then "#<id>".
                        // For example, a customer with only id 42 shows "#42".
                        Text(c.display_name ?: c.buyer_company ?: c.buyer_username ?: "#${c.id}", fontSize = 16.sp)
                        // The phone row is left out when the number is null or blank.
                        if (!c.contact_phone.isNullOrBlank()) Text(c.contact_phone, color = kkMuted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * The bottom sheet frame of the pickers: a dim backdrop whose top 8% strip closes the sheet, and a
 * 92% panel with a title row and a ✕. [liftForKeyboard] lets the keyboard push the sheet up.
 */
@Composable
internal fun BottomSheetFrame(
    title: String,
    onClose: () -> Unit,
    liftForKeyboard: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The insets are applied to this outer box, so both the strip and the panel are sized within
    // what the status bar, the keyboard (when lifted) and the navigation bar leave.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .statusBarsPadding()
            .then(if (liftForKeyboard) Modifier.imePadding() else Modifier)
            .navigationBarsPadding()
    ) {
        // The strip and the panel heights add up to the whole box (8% + 92%), so every part of the
        // backdrop outside the panel closes the sheet.
        Box(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.08f)
                .align(Alignment.TopCenter)
                .clickable { onClose() }
        )
        // Declared after the strip, so it draws on top of it. The clip rounds only the top
        // corners.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .align(Alignment.BottomCenter)
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
            color = kkCardBg
        ) {
            Column(Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) pushes the ✕ button to the right edge.
                    Text(title, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
                    TextButton(onClick = onClose) { Text("✕") }
                }
                // content runs in this ColumnScope, so callers can use weight to fill the rest of
                // the panel, as the customer list does.
                content()
            }
        }
    }
}
