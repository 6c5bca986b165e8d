/*
 * Renders a dimmed full-screen overlay where the user searches products by typed code, then picks
 * one colour and size of a chosen product and hands the matching SKU id to the view model. Typing
 * drives a debounced search effect that fills the result list. Tapping a result stores the product
 * and moves the local step state to the combined colour-and-size view. All screens read the same
 * local state (query, results, product, step, chosen colour and size), and the step value alone
 * decides the body, the title and the back target. Closing goes through closePick, and picking
 * goes through commitPick.
 */
package com.kk.pda.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.kk.pda.data.PickProduct
import com.kk.pda.data.PickSkuRow
import com.kk.pda.ui.theme.kkAccent
import com.kk.pda.ui.theme.kkCardBg
import com.kk.pda.ui.theme.kkCardBorder
import com.kk.pda.ui.theme.kkErr
import com.kk.pda.ui.theme.kkMuted
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * This is a strict greater-than test against the count of distinct colours: seven colours show the
 * size-first entry on the Colors step, but six do not.
 */
private const val SIZE_FIRST_AFTER = 6 // 颜色多于此数时显示先选尺码的入口

/**
 * Sorts rows by sort_order, breaks ties by colour text, then keeps the first occurrence of each
 * colour. For example, rows (2, Red), (1, Blue), (1, Red) give Blue, Red. An empty list gives an
 * empty list.
 */
private fun orderedColors(skus: List<PickSkuRow>): List<String> =
    skus.sortedWith(compareBy({ it.sort_order }, { it.color })).map { it.color }.distinct()

/**
 * Applies the same ordering rule as orderedColors to sizes, so each size is placed by the lowest
 * sort_order of any row carrying it among the rows passed in.
 */
private fun orderedSizes(skus: List<PickSkuRow>): List<String> =
    skus.sortedWith(compareBy({ it.sort_order }, { it.size })).map { it.size }.distinct()

// 从底部弹出的选货大弹窗。
// 先输入自动搜本店货号 → 点选货号后按颜色、尺码选货；
// 右上角 ✕ 收起弹窗。
@Composable
fun PickSheet(model: PdaViewModel = viewModel()) {
    val busy by model.busy.collectAsStateWithLifecycle()
    // Only the query is saveable. After the activity is recreated, the other states reset and step
    // is back on List, so the search effect reruns with the restored text.
    var query by rememberSaveable { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var items by remember { mutableStateOf<List<PickProduct>>(emptyList()) }
    var product by remember { mutableStateOf<PickProduct?>(null) }
    var step by remember { mutableStateOf(PickStep.List) }
    var chosenColor by remember { mutableStateOf("") }
    var chosenSize by remember { mutableStateOf("") }
    val kb = LocalSoftwareKeyboardController.current

    // Keyed on query and step, so each keystroke cancels the running effect and starts a new one.
    // The 300 ms delay therefore acts as a debounce, and only text left unchanged for that long is
    // searched.
    LaunchedEffect(query, step) {
        // While the step is not List no search runs; switching back to List restarts the effect
        // and searches the current query again.
        if (step != PickStep.List) return@LaunchedEffect
        val q = query.trim()
        // Under two trimmed characters, the results and error are cleared at once, with no delay
        // and no call. For example, " a " trims to "a" and never reaches searchPick.
        if (q.length < 2) { items = emptyList(); error = ""; loading = false; return@LaunchedEffect }
        delay(300)
        loading = true; error = ""
        // A cancellation from a newer keystroke or from leaving composition is rethrown rather
        // than shown as an error, so that run skips the final loading reset. Other failures empty
        // the list and show the exception message, or a default text when it has none.
        runCatching { model.searchPick(q) }
            .onSuccess { items = it }
            .onFailure { if (it is CancellationException) throw it; items = emptyList(); error = it.message ?: "搜索失败" }
        loading = false
    }

    // Opening a product always lands on the Combined step with no colour or size chosen, so
    // choices from a previous product never carry over.
    fun openProduct(p: PickProduct) {
        product = p; step = PickStep.Combined; chosenColor = ""; chosenSize = ""
    }

    // With no product this is an empty list rather than null, so the derived lists below can be
    // computed on every step.
    val skuRows = (product?.skus ?: emptyList())
    // These remembered lists recompute only when the SKU rows or the relevant choice change. The
    // two filtered ones narrow the rows to the current colour or size before ordering, so a choice
    // no row carries yields an empty list.
    val colors = remember(skuRows) { orderedColors(skuRows) }
    val sizesForColor = remember(skuRows, chosenColor) { orderedSizes(skuRows.filter { it.color == chosenColor }) }
    val allSizes = remember(skuRows) { orderedSizes(skuRows) }
    val colorsForSize = remember(skuRows, chosenSize) { orderedColors(skuRows.filter { it.size == chosenSize }) }
    // A chosen colour and size name one SKU row; its sku_id goes on to commitPick.
    fun pick(color: String, size: String) {
        // If no row carries both values, nothing is committed. If several rows do, the first one
        // in the product's list is used.
        skuRows.firstOrNull { it.color == color && it.size == size }?.let { model.commitPick(it.sku_id) }
    }

    fun goBack() {
        // Branch order matters. Any step not matched above, including List itself, falls to the
        // last branch, which clears the product and reopens the search list the same way leaving
        // Combined does.
        when {
            step == PickStep.Combined -> { product = null; step = PickStep.List }
            step == PickStep.ColorsForSize -> step = PickStep.SizeFirst
            // 多色：Sizes 返回颜色列表；单色：返回搜索
            step == PickStep.Sizes && colors.size > 1 -> step = PickStep.Colors
            step == PickStep.SizeFirst -> step = PickStep.Colors
            else -> { product = null; step = PickStep.List }
        }
    }

    // The first matching branch wins. With no product or a null art_no, the generic title shows.
    // Otherwise the code is followed by the chosen size on ColorsForSize, or by the chosen colour
    // where one is set. For example, art_no A100 with colour Black on Combined gives "A100 ·
    // Black".
    val title = when {
        product == null || product?.art_no == null -> "选货"
        step == PickStep.Colors || step == PickStep.SizeFirst -> product?.art_no ?: "选货"
        step == PickStep.ColorsForSize -> "${product?.art_no} · $chosenSize"
        step == PickStep.Combined -> if (chosenColor.isNotBlank())
            "${product?.art_no} · $chosenColor" else product?.art_no ?: "选货"
        chosenColor.isNotBlank() -> "${product?.art_no} · $chosenColor"
        else -> product?.art_no ?: "选货"
    }

    // 键盘顶起弹窗；上方透明区域点一下即收起弹窗
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .statusBarsPadding()
            .imePadding()
            .navigationBarsPadding()
    ) {
        // Sized at 8% of the padded overlay height, so it meets the 92% sheet below exactly
        // without overlapping it.
        Box(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.08f)
                .align(Alignment.TopCenter)
                .clickable { model.closePick() }
        )

        // The height fraction is measured after the status-bar, keyboard and navigation-bar
        // padding, so an open keyboard shrinks the sheet instead of covering it.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .align(Alignment.BottomCenter)
                // 只有顶部两角为圆角
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
            color = kkCardBg
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                // 标题栏：左回上一步，右关闭弹窗
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Back is offered only once a product flow has started; on the search list the
                    // only exit is closing.
                    if (step != PickStep.List) {
                        TextButton(onClick = { goBack() }) { Text("<") }
                    }
                    Text(
                        title,
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 18.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    TextButton(onClick = { model.closePick() }) { Text("✕") }
                }
                if (step == PickStep.List) {
                    // The keyboard's search action only hides the keyboard, because the effect
                    // already searches as the text changes.
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        label = null,
                        placeholder = { Text("输入货号") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { kb?.hide() }),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                        shape = RoundedCornerShape(16.dp)
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // Shown above the body on every step. Only the search effect writes it, and a new
                // search attempt or a query under two characters clears it.
                if (error.isNotBlank()) {
                    Text(error, color = kkErr, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))
                }

                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    when (step) {
                        PickStep.List -> {
                            Column(Modifier.fillMaxSize()) {
                                // Hints are tested in order: short query, then an active search,
                                // then an empty result with no error. The list below still renders
                                // whatever results are currently held.
                                if (query.trim().length < 2) {
                                    Text("输入至少两个字符后自动列出本店货号。", color = kkMuted, fontSize = 13.sp)
                                } else if (loading) {
                                    Text("正在搜…", color = kkMuted, fontSize = 13.sp)
                                } else if (items.isEmpty() && error.isBlank()) {
                                    Text("没有这个货号。", color = kkMuted, fontSize = 13.sp)
                                }
                                LazyColumn(
                                    Modifier
                                        .fillMaxWidth()
                                        .weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // A null art_no shows as an empty label, but the product still
                                    // opens when tapped.
                                    items(items) { p ->
                                        Button(
                                            onClick = { openProduct(p) },
                                            modifier = Modifier.fillMaxWidth().height(56.dp),
                                            shape = RoundedCornerShape(12.dp),
                                            colors = ButtonDefaults.buttonColors(containerColor = kkAccent)
                                        ) { Text(p.art_no ?: "") }
                                    }
                                }
                            }
                        }

                        PickStep.Colors -> {
                            Column(Modifier.fillMaxSize()) {
                                if (colors.size > SIZE_FIRST_AFTER) {
                                    Surface(
                                        onClick = { step = PickStep.SizeFirst },
                                        shape = RoundedCornerShape(16.dp),
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(56.dp),
                                        color = Color(0xFFFFF7ED)
                                    ) { Text("全部尺码") }
                                    Spacer(Modifier.height(8.dp))
                                }
                                LazyVerticalGrid(
                                    columns = GridCells.Fixed(2),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // Choosing a colour moves to Sizes, whose grid is built from
                                    // sizesForColor for that colour.
                                    items(colors) { c -> Text(c, Modifier.clickable { chosenColor = c; step = PickStep.Sizes }) }
                                }
                            }
                        }

                        PickStep.Sizes -> {
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(4),
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Tapping a size commits at once through pick, and the step is
                                // left unchanged.
                                items(sizesForColor) { s -> Text(s, Modifier.clickable { pick(chosenColor, s) }) }
                            }
                        }

                        PickStep.Combined -> {
                            // 颜色一行横向滚动，选中颜色后列出该色的尺码
                            Column(Modifier.fillMaxSize()) {
                                // A product with no SKU rows has no colours, so the colour strip
                                // and divider are skipped. Only the size heading and the no-sizes
                                // note remain.
                                if (colors.isNotEmpty()) {
                                    Text("颜色", color = kkMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
                                    Row(
                                        Modifier
                                            .fillMaxWidth()
                                            .horizontalScroll(rememberScrollState()),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        colors.forEach { c ->
                                            val selected = c == chosenColor
                                            Surface(
                                                onClick = { chosenColor = c; chosenSize = "" },
                                                shape = RoundedCornerShape(10.dp),
                                                color = if (selected) Color(0xFFFFF7ED) else kkCardBg,
                                                border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) kkAccent else kkCardBorder),
                                                modifier = Modifier.heightIn(min = 44.dp)
                                            ) { Text(c) }
                                        }
                                    }
                                    Spacer(Modifier.height(16.dp))
                                    HorizontalDivider(thickness = 1.dp, color = kkCardBorder)
                                    Spacer(Modifier.height(16.dp))
                                }
                                Text("尺码", color = kkMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
                                if (chosenColor.isBlank()) {
                                    Text(
                                        if (colors.isEmpty()) "该货号没有尺码" else "请先选颜色",
                                        color = kkMuted,
                                        fontSize = 13.sp
                                    )
                                } else {
                                    // Computed inline on each composition, giving the same list as
                                    // sizesForColor: the sizes of the chosen colour's rows in
                                    // orderedSizes order.
                                    val sizes = orderedSizes(skuRows.filter { it.color == chosenColor })
                                    LazyVerticalGrid(
                                        columns = GridCells.Fixed(4),
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .weight(1f),
                                        verticalArrangement = Arrangement.spacedBy(8.dp),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) { items(sizes) { s -> Text(s, Modifier.clickable { pick(chosenColor, s) }) } }
                                }
                            }
                        }

                        PickStep.SizeFirst -> {
                            // Lists every size across all colours. Choosing one stores it and
                            // moves to ColorsForSize, whose back step returns here.
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(4),
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) { items(allSizes) { s -> Text(s, Modifier.clickable { chosenSize = s; step = PickStep.ColorsForSize }) } }
                        }

                        PickStep.ColorsForSize -> {
                            // Lists only colours that have a row in the chosen size, so each tap
                            // finds a matching row in pick and commits it.
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(2),
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) { items(colorsForSize) { c -> Text(c, Modifier.clickable { pick(c, chosenSize) }) } }
                        }

                    }
                }
            }
        }
    }
}
