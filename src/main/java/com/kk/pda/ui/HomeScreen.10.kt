package com.kk.pda.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.kk.pda.R
import com.kk.pda.data.InventoryMode
import com.kk.pda.ui.theme.kkBg
import com.kk.pda.ui.theme.kkErr

/** 主页底部固定按钮条：模式条（平台拣货/入库/出库）+ 操作条（销售/打包/退货）。 */
@Composable
private fun BottomScanBar(
    activeMode: InventoryMode,
    busy: Boolean,
    onMode: (InventoryMode) -> Unit,
    onSale: () -> Unit,
    onReturn: () -> Unit,
    packagingLabel: String? = null,      // 非 null 时显示「打包」并绑定 onPackaging
    onPackaging: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // 按钮条渐变：顶端透明，向下过渡到 kkBg
    val barBg = Brush.verticalGradient(
        listOf(kkBg.copy(alpha = 0f), kkBg, kkBg)
    )
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(barBg)
            .padding(bottom = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 模式条 + 与操作条之间留白
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only the outer top corners of the mode row and the outer bottom corners of the
            // action row are rounded, so the two rows read as one block.
            ScanBarCell(
                "平台拣货", painterResource(R.drawable.ic_bar_pick),
                selected = activeMode == InventoryMode.platform_pick, enabled = !busy,
                height = 33.dp,
                shape = RoundedCornerShape(topStart = 11.dp),
                onClick = { onMode(InventoryMode.platform_pick) },
            )
            // While busy is true, every cell is disabled, so no mode switch or action can start.
            ScanBarCell(
                "入库", painterResource(R.drawable.ic_bar_stock_in),
                selected = activeMode == InventoryMode.stock_in, enabled = !busy,
                height = 33.dp,
                shape = RoundedCornerShape(0.dp),
                onClick = { onMode(InventoryMode.stock_in) },
            )
            ScanBarCell(
                "出库", painterResource(R.drawable.ic_bar_stock_out),
                selected = activeMode == InventoryMode.stock_out, enabled = !busy,
                height = 33.dp,
                shape = RoundedCornerShape(topEnd = 11.dp),
                onClick = { onMode(InventoryMode.stock_out) },
            )
        }
        // Matches the 6.dp cell spacing, so the gap between rows equals the gap between cells.
        Spacer(Modifier.height(6.dp))
        // 操作条（左下/右下圆角）
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Sale and return call their own callbacks instead of onMode, but still highlight when
            // the active mode matches.
            ScanBarCell(
                "销售", painterResource(R.drawable.ic_bar_sale),
                selected = activeMode == InventoryMode.offline_sale, enabled = !busy,
                height = 39.dp,
                shape = RoundedCornerShape(bottomStart = 11.dp),
                onClick = onSale,
            )
            // Packaging shows only when a label is given, so the action row has two or three
            // cells; its middle cell keeps square corners so only the row's outer ends are
            // rounded.
            if (packagingLabel != null) {
                // This cell is never highlighted, since it is a one-off action rather than a mode.
                ScanBarCell(
                    packagingLabel, painterResource(R.drawable.ic_bar_pack),
                    selected = false, enabled = !busy, isAction = true,
                    height = 39.dp,
                    shape = RoundedCornerShape(0.dp),
                    onClick = onPackaging,
                )
            }
            ScanBarCell(
                "退货", painterResource(R.drawable.ic_bar_return),
                selected = activeMode == InventoryMode.sale_return, enabled = !busy,
                actionColor = kkErr,
                height = 39.dp,
                shape = RoundedCornerShape(bottomEnd = 11.dp),
                onClick = onReturn,
            )
        }
    }
}
