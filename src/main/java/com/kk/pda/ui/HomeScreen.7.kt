package com.kk.pda.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kk.pda.print.AgentFailureReason
import com.kk.pda.print.AgentPair
import com.kk.pda.print.agentFailureHint
import com.kk.pda.ui.theme.KkAccent
import com.kk.pda.ui.theme.KkCardBorder
import com.kk.pda.ui.theme.KkMuted
import com.kk.pda.ui.theme.KkOk
import com.kk.pda.ui.theme.KkText
import com.kk.pda.ui.theme.KkWarn

/** 卡片顶行的最小高度（无离线提示时卡片即为此高度）。 */
private val TopRowMinH = 40.dp

/** 打印 agent 配对状态卡（可点击扫码）。
 *  [pair]：已配对则非空；[online]：已配对时 agent 是否在线（false 表示离线）；
 *  未配对时为 null。*/
@Composable
private fun AgentCard(
    model: PdaViewModel,
    pair: AgentPair?,
    online: Boolean?,
    reason: AgentFailureReason?,
    launchScan: () -> Unit,
) {
    // 已配对：浅绿底；未配对：暖黄底提示扫码
    val bg = if (pair != null) Color(0xFFECFDF5) else Color(0xFFFFF7ED)
    // The hint appears only when paired and online is exactly false; a null online shows none. A
    // missing reason falls back to OFFLINE.
    val offlineHint = if (pair != null && online == false) {
        agentFailureHint(reason ?: AgentFailureReason.OFFLINE, pair)
    } else null
    // Without a hint the card is pinned to TopRowMinH. With one, the height wraps its content so
    // the extra line fits.
    Card(
        modifier = Modifier.fillMaxWidth()
            .then(if (offlineHint == null) Modifier.height(TopRowMinH) else Modifier),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = bg),
        border = BorderStroke(1.dp, KkCardBorder),
    ) {
        // With no hint, zero vertical padding lets the 40dp row fill the card. With a hint, the
        // row shrinks to 32dp: 6 + 32 + up to 28 (two 14sp lines) + 6 = 72dp at most.
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = if (offlineHint == null) 0.dp else 6.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().height(if (offlineHint == null) TopRowMinH else 32.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 状态点：已配对在线=绿；离线=橙提示；未配对=灰
                Box(
                    modifier = Modifier.size(8.dp).clip(CircleShape)
                        .background(if (pair == null) Color(0xFFD4D4D8) else if (online == false) KkWarn else KkOk),
                )
                Spacer(Modifier.width(8.dp))
                // The offline branch must come first, since the plain paired branch would also
                // match it.
                val statusText = when {
                    pair != null && online == false -> "搭档 · ${pair.host}（离线）"
                    pair != null -> "搭档 · ${pair.host}"
                    else -> "未配对 · 扫 KK搭档 二维码"
                }
                // weight(1f) makes the text take only the leftover width and ellipsize, so the
                // scan icon and unbind button stay visible.
                Text(
                    text = statusText,
                    modifier = Modifier.weight(1f),
                    color = KkText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Clipping before clickable rounds the ripple. Padding after clickable keeps the
                // full 28dp touch area around a 20dp glyph.
                Icon(
                    Icons.Filled.QrCodeScanner,
                    contentDescription = "扫码配对 KK搭档",
                    modifier = Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).clickable { launchScan() }.padding(4.dp),
                    tint = KkAccent,
                )
                if (pair != null) {
                    Spacer(Modifier.width(2.dp))
                    Text(
                        text = "解除",
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { model.unbindAgent() }
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        color = KkMuted,
                        fontSize = 12.sp,
                        lineHeight = 14.sp,
                    )
                }
            }
            // The hint is capped at two lines, which bounds the card height above.
            if (offlineHint != null) {
                Text(
                    text = offlineHint,
                    color = KkWarn,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}
