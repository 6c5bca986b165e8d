package com.kk.pda.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kk.pda.ui.theme.kkAccent
import com.kk.pda.ui.theme.kkBg
import com.kk.pda.ui.theme.kkMuted

// Draws one inbound line: an optional SKU image, the item name with its
// colour, size and article details, and the quantity.
@Composable
private fun InboundLineRow(item: LocalItem, showSkuImage: Boolean) {
    val details = listOfNotNull(item.color, item.size).filter { it.isNotBlank() }.joinToString(" / ")
    val artNo = item.artNo?.trim().orEmpty()
    // Empty parts are dropped before joining, so no stray " · " appears. For example, artNo " A1
    // ", colour "Red" and size "M" give "货号 A1 · Red / M", and with no artNo just "Red / M".
    val line = listOf(artNo.takeIf { it.isNotEmpty() }?.let { "货号 $it" }.orEmpty(), details)
        .filter { it.isNotBlank() }
        .joinToString(" · ")
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        if (showSkuImage) {
            // The placeholder matches the image's 48dp size and corners, so the text stays aligned
            // with or without an image.
            if (!item.imageUrl.isNullOrBlank()) {
                AsyncImageOrNull(item.imageUrl, Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)))
            } else {
                Box(Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(kkBg), contentAlignment = Alignment.Center) {
                    Text("无图", color = kkMuted, fontSize = 10.sp)
                }
            }
            Spacer(Modifier.width(10.dp))
        }
        // The weight gives the text the leftover width, keeping the quantity visible while long
        // text is ellipsized.
        Column(Modifier.weight(1f)) {
            Text(item.name, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // With nothing to show, the second row is omitted instead of drawn empty.
            if (line.isNotBlank()) Text(line, color = kkMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text("×${item.qty}", color = kkAccent, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}
