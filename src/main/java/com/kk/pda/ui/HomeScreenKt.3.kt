package com.kk.pda.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kk.pda.ui.theme.kkAccent
import com.kk.pda.ui.theme.kkAccentDark
import com.kk.pda.ui.theme.kkCardBg
import com.kk.pda.ui.theme.kkCardBorder
import com.kk.pda.ui.theme.kkText

@Composable
private fun RowScope.ScanBarCell(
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
    // action is checked before selected in all three choices, so an action cell keeps its own
    // colors even when selected is true. Keep the three orders matched.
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

    // weight(1f) gives every cell in the row an equal share of the width. The colors ignore
    // enabled, so a disabled cell looks unchanged and only stops taking clicks.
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
            // The label beside the icon names the cell, so the icon has no description.
            Icon(
                painter = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = fg,
            )
            Spacer(Modifier.width(5.dp))
            // One line at a fixed height keeps all cells the same size, so a long label is cut off
            // instead of wrapping.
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
