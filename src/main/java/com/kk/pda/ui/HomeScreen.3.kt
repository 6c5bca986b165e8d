package com.kk.pda.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kk.pda.ui.theme.kkAccent
import com.kk.pda.ui.theme.kkBg
import com.kk.pda.ui.theme.kkCardBorder
import com.kk.pda.ui.theme.kkMuted

// Selectable tab chip: an icon and a label inside a bordered surface.
@Composable
private fun MainTabChip(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    shape: Shape,
    onClick: () -> Unit,
) {
    // The icon and label share one colour and switch together.
    val fg = if (selected) Color.White else kkMuted
    val bg = if (selected) kkAccent else kkBg
    // Selected and unselected chips both keep a 1dp border, so toggling never shifts the size;
    // when selected, the border matches the fill and disappears.
    val stroke = BorderStroke(1.dp, if (selected) kkAccent else kkCardBorder)
    // Height is fixed at 33dp, so the label is limited to one 14sp line.
    Surface(
        onClick = onClick,
        shape = shape,
        color = bg,
        border = stroke,
        modifier = Modifier.height(33.dp).defaultMinSize(minWidth = 1.dp, minHeight = 1.dp),
    ) {
        Row(
            Modifier.padding(start = 7.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // The icon is decorative (null description) because the label beside it already names
            // the tab for screen readers.
            androidx.compose.material3.Icon(
                imageVector = icon,
                contentDescription = null,
                tint = fg,
                modifier = Modifier.size(13.dp),
            )
            Text(
                label,
                color = fg,
                fontSize = 12.sp,
                maxLines = 1,
                lineHeight = 14.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}
