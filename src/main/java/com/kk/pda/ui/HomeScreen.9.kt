package com.kk.pda.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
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
import com.kk.pda.ui.theme.kkCardBg
import com.kk.pda.ui.theme.kkCardBorder
import com.kk.pda.ui.theme.kkErr
import com.kk.pda.ui.theme.kkMuted

// One row of a sale list showing an optional thumbnail, the item name, its colour
// and size, and a signed quantity.
@Composable
private fun SaleLineRow(
    item: LocalItem,
    busy: Boolean,
    hasSale: Boolean,
    isDraftSale: Boolean,
    showSkuImage: Boolean,
    isReturn: Boolean = false,
    onClick: () -> Unit
) {
    val amtColor = if (isReturn) kkErr else kkAccent
    // The prefix comes from isReturn, not from the sign of qty, so a return of 2 reads "−2" and a
    // sale of 3 reads "×3".
    val sign = if (isReturn) "−" else "×"
    // Taps are accepted only when nothing is busy, a sale exists and that sale is still a draft;
    // otherwise the row is display-only.
    Surface(
        onClick = onClick,
        enabled = !busy && hasSale && isDraftSale,
        color = kkCardBg,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showSkuImage) {
                // A null or blank URL gets a bordered placeholder of the same 48dp size, so names
                // stay aligned across rows.
                if (!item.imageUrl.isNullOrBlank()) {
                    AsyncImageOrNull(item.imageUrl, Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)))
                } else {
                    Box(
                        Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(kkBg).border(1.dp, kkCardBorder, RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.Center,
                    ) { Text("无图", color = kkMuted, fontSize = 10.sp) }
                }
                Spacer(Modifier.width(10.dp))
            }
            // The weight gives the text column all leftover width, keeping the quantity pinned to
            // the right edge.
            Column(Modifier.weight(1f)) {
                Text(item.name, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (!item.color.isNullOrBlank() || !item.size.isNullOrBlank()) {
                    // A missing part prints as empty, so colour "Red" with no size shows "Red/".
                    Text("${item.color ?: ""}/${item.size ?: ""}", color = kkMuted, fontSize = 12.sp)
                }
            }
            Text("${sign}${item.qty}", color = amtColor, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
    }
}
