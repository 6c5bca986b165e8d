package com.kk.pda.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kk.pda.print.AgentFailureReason
import com.kk.pda.print.AgentPair
import com.kk.pda.print.BluetoothPrinter
import com.kk.pda.print.ReceiptOutputMode
import com.kk.pda.print.ReceiptRoute
import com.kk.pda.print.ReceiptTextLayout
import com.kk.pda.scan.ScanFeedbackSettings
import com.kk.pda.ui.theme.kkAccent
import com.kk.pda.ui.theme.kkCardBg
import com.kk.pda.ui.theme.kkCardBorder
import com.kk.pda.ui.theme.kkMuted
import com.kk.pda.ui.theme.kkText

private fun readScanTabFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeScanTabFlag(
    state: MutableState<Boolean>,
    checked: Boolean,
) {
    // Writing the state causes composables that read it to recompose.
    state.value = checked
}

/**
 * The settings tab is a stack of cards separated by fixed spacers. The account card always comes
 * last.
 */
@Composable
private fun SettingsTabContent(
    model: PdaViewModel,
    meLabel: String,
    busy: Boolean,
    onLeaveTicket: () -> Unit,
    agentPair: AgentPair?,
    agentOnline: Boolean?,
    agentLinkIssue: AgentFailureReason,
    receiptRoute: ReceiptRoute,
    receiptOutputMode: ReceiptOutputMode,
    receiptTextLayout: ReceiptTextLayout,
    btPrinter: BluetoothPrinter,
    scanFb: ScanFeedbackSettings,
    showSkuImage: Boolean,
    launchScan: () -> Unit,
) {
    ReceiptRouteCard(
        model,
        busy,
        receiptRoute,
        receiptOutputMode,
        receiptTextLayout,
        btPrinter,
    )
    // The agent card appears only when receipts go to the computer. Other routes skip it and its
    // spacer, so the gaps between cards stay even.
    if (receiptRoute == ReceiptRoute.COMPUTER) {
        Spacer(Modifier.height(6.dp))
        AgentCard(
            model,
            agentPair,
            agentOnline,
            agentLinkIssue,
            launchScan,
        )
    }
    Spacer(Modifier.height(6.dp))
    ScanFeedbackCard(model, scanFb, showSkuImage)
    Spacer(Modifier.height(6.dp))
    AppUpdateCard(model)
    Spacer(Modifier.height(10.dp))
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = kkCardBg),
        border = BorderStroke(1.dp, kkCardBorder),
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "账号",
                    color = kkMuted,
                    fontSize = 13.sp,
                    lineHeight = 16.sp,
                )
                Spacer(Modifier.width(8.dp))
                // Weight takes the width left over, which keeps the logout text at the right edge.
                // A long label is cut to one line with an ellipsis instead of pushing logout away.
                // A blank or whitespace-only label shows the fallback text.
                Text(
                    text = meLabel.ifBlank { "还没读到" },
                    modifier = Modifier.weight(1f),
                    color = kkText,
                    fontSize = 13.sp,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = "登出",
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = !busy, onClick = { model.logout() })
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                    color = kkMuted,
                    fontSize = 12.sp,
                    lineHeight = 14.sp,
                )
            }
            // Like logout, reset does nothing while busy. This keeps the ticket from being cleared
            // during an operation that is still running.
            Text(
                text = "重置本单",
                modifier =
                    Modifier
                        .padding(top = 6.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = !busy, onClick = onLeaveTicket)
                        .padding(vertical = 4.dp),
                color = kkAccent,
                fontSize = 13.sp,
                lineHeight = 16.sp,
            )
            Text(
                text = "清掉界面上的客户和货，回到收银。" +
                    "同一客户再扫，没出票的货还会接上。已出的小票不动。",
                color = kkMuted,
                fontSize = 11.sp,
                lineHeight = 14.sp,
            )
        }
    }
}
