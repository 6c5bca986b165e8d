/*
 * Composable pieces of the home screen: the settings tab, a row for one inbound item, and a button
 * cell for a bottom bar. SettingsTabContent stacks the receipt-route card, the agent card (only
 * for the COMPUTER route), the scan-feedback card, the app-update card and an account card, with
 * spacers between them. The logout and reset actions in the account card are disabled while busy
 * is true. InboundLineRow turns a LocalItem into a name, a one-line detail summary and a quantity.
 * ScanBarCell chooses its colours from its action and selected flags and splits the row's width
 * with its sibling cells.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.text.font.FontWeight
import com.kk.pda.ui.theme.kkBg
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp
import com.kk.pda.ui.theme.kkAccentDark

/**
 * Reading the state's value during composition subscribes the caller to later changes.
 */
private fun readScanTabFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing the value makes every composable that read this state recompose.
 */
private fun writeScanTabFlag(
    state: MutableState<Boolean>,
    checked: Boolean,
) {
    state.value = checked
}

/**
 * Emits its cards as siblings with no wrapping Column, so the caller's container decides how they
 * are laid out. The model is passed to every card, and logout is called on it directly.
 */
@Composable
fun SettingsTabContent(
    model: PdaViewModel,
    meLabel: String,
    busy: Boolean,
    onLeaveTicket: () -> Unit,
    agentPair: AgentPair?,
    agentOnline: Boolean?,
    agentLinkIssue: AgentFailureReason?,
    receiptRoute: ReceiptRoute,
    receiptOutputMode: ReceiptOutputMode,
    receiptTextLayout: ReceiptTextLayout,
    btPrinter: BluetoothPrinter?,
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
    // Changing to any other route removes AgentCard from the composition. launchScan is passed on
    // only here.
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
    // A larger gap than the 6 dp between the other cards sets the account card apart.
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
                // weight(1f) gives the label the leftover width, which keeps the logout text at
                // the right edge. Long names are cut to one line with an ellipsis, and a blank
                // meLabel shows a fixed placeholder.
                Text(
                    text = meLabel.ifBlank { "还没读到" },
                    modifier = Modifier.weight(1f),
                    color = kkText,
                    fontSize = 13.sp,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Clicks are blocked while busy. The clip comes before clickable so the press
                // ripple follows the rounded corners.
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
            // Reset is delegated to the caller's onLeaveTicket and is also disabled while busy.
            // The muted text below it explains the reset to the user.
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

// Draws one inbound line: an optional SKU image, the item name with its
// colour, size and article details, and the quantity.
@Composable
fun InboundLineRow(item: LocalItem, showSkuImage: Boolean) {
    // Drops a null or blank colour or size, then joins what remains. For example, colour "Red"
    // with size "" gives "Red", and "Red" with "M" gives "Red / M".
    val details = listOfNotNull(item.color, item.size).filter { it.isNotBlank() }.joinToString(" / ")
    // Trims surrounding spaces, so an article number made only of spaces counts as absent.
    val artNo = item.artNo?.trim().orEmpty()
    // Puts the labelled article number before the details and skips empty parts. For example, "
    // A12 ", "Red" and "M" give "货号 A12 · Red / M". With no article number and no details the
    // result is empty, and the second text line below is not drawn.
    val line = listOf(artNo.takeIf { it.isNotEmpty() }?.let { "货号 $it" }.orEmpty(), details)
        .filter { it.isNotBlank() }
        .joinToString(" · ")
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // When showSkuImage is false, neither the image slot nor its spacer is drawn, so the name
        // starts at the row's padding.
        if (showSkuImage) {
            // A placeholder box of the same 48 dp size keeps names aligned whether or not an image
            // URL exists.
            if (!item.imageUrl.isNullOrBlank()) {
                AsyncImageOrNull(item.imageUrl, Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)))
            } else {
                Box(Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(kkBg), contentAlignment = Alignment.Center) {
                    Text("无图", color = kkMuted, fontSize = 10.sp)
                }
            }
            Spacer(Modifier.width(10.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(item.name, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (line.isNotBlank()) Text(line, color = kkMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The quantity sits after the weighted column, so it always stays at the right edge.
        Text("×${item.qty}", color = kkAccent, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Declared on RowScope because it uses weight(1f), so it can be called only inside a Row, where
 * the cells share the width equally.
 */
@Composable
fun RowScope.ScanBarCell(
    label: String,
    icon: Painter,
    selected: Boolean,
    enabled: Boolean,
    accent: Color = kkAccent,
    action: Boolean = false,
    height: Dp = 39.dp,
    shape: Shape = RoundedCornerShape(11.dp),
    onClick: () -> Unit,
) {
    // action is checked before selected. With both true the cell still uses the fixed warm colours
    // and kkAccentDark. A selected cell uses the accent for both background and border, with white
    // content.
    val bg = when {
        action -> Color(0xFFFFF8ED)
        selected -> accent
        else -> kkCardBg
    }
    val border = when {
        action -> Color(0xFFF0B45E)
        selected -> accent
        else -> kkCardBorder
    }
    val fg = when {
        action -> kkAccentDark
        selected -> Color.White
        else -> kkText
    }

    // Surface handles the click. When enabled is false, onClick does not fire, but the colours do
    // not change.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .weight(1f)
            .height(height),
        enabled = enabled,
        shape = shape,
        color = bg,
        border = BorderStroke(1.dp, border),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // The icon has no content description because the label beside it names the cell.
            Icon(
                painter = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = fg,
            )
            Spacer(Modifier.width(5.dp))
            // Text is bold for selected or action cells and is limited to one line.
            Text(
                label,
                fontSize = 12.sp,
                fontWeight = if (selected || action) FontWeight.Bold else FontWeight.Normal,
                color = fg,
                lineHeight = 14.sp,
                maxLines = 1,
            )
        }
    }
}
