package com.kk.pda.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kk.pda.scan.ScanFeedbackSettings
import com.kk.pda.scan.SoundLevel
import com.kk.pda.ui.theme.kkAccent
import com.kk.pda.ui.theme.kkBg
import com.kk.pda.ui.theme.kkCardBg
import com.kk.pda.ui.theme.kkCardBorder
import com.kk.pda.ui.theme.kkMuted

private val TopRowMinH = 40.dp

@Composable
private fun ScanFeedbackCard(
    model: PdaViewModel,
    settings: ScanFeedbackSettings,
    showSkuImage: Boolean,
) {
    // The height is fixed at TopRowMinH, so the 28dp chips fit inside it with room to spare.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(TopRowMinH),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = kkCardBg),
        border = BorderStroke(1.dp, kkCardBorder),
    ) {
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            FeedbackChip(
                label = "音${when (settings.sound) { SoundLevel.OFF -> "关"; SoundLevel.DEFAULT -> "默"; SoundLevel.HIGH -> "高" } }",
                active = settings.sound != SoundLevel.OFF,
                accent = kkAccent,
                onClick = { model.cycleSound() },
            )
            FeedbackChip(
                label = "闪${if (settings.flash) "开" else "关"}",
                active = settings.flash,
                accent = kkAccent,
                onClick = { model.toggleFlash() },
            )
            FeedbackChip(
                label = "震${if (settings.vibrate) "开" else "关"}",
                active = settings.vibrate,
                accent = kkAccent,
                onClick = { model.toggleVibrate() },
            )
            // The image chip reads showSkuImage, a separate parameter, rather than a field of
            // settings.
            FeedbackChip(
                label = "图${if (showSkuImage) "开" else "关"}",
                active = showSkuImage,
                accent = kkAccent,
                onClick = { model.toggleSkuImage() },
            )
            // Takes the leftover width so the chips stay packed at the start of the row.
            Spacer(Modifier.weight(1f))
        }
    }
}

@Composable
private fun FeedbackChip(
    label: String,
    active: Boolean,
    accent: Color,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    // Active chips get a tinted fill and an accent border and text; inactive ones use the theme
    // background and muted colours.
    val bg = if (active) Color(0xFFFFF7ED) else kkBg
    val border = BorderStroke(1.dp, if (active) accent else kkCardBorder)
    val textColor = if (active) accent else kkMuted
    Surface(
        onClick = onClick,
        modifier = Modifier
            .height(28.dp)
            .defaultMinSize(minWidth = 1.dp, minHeight = 1.dp),
        shape = shape,
        color = bg,
        border = border,
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 7.dp),
            contentAlignment = Alignment.Center,
        ) {
            // One line without wrapping keeps every chip at 28dp; a label too wide for the row is
            // clipped instead of growing the chip.
            Text(
                text = label,
                color = textColor,
                fontSize = 12.sp,
                lineHeight = 14.sp,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}
