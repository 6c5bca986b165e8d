package com.kk.pda.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kk.pda.data.InventoryMode
import com.kk.pda.data.InventorySession
import com.kk.pda.ui.theme.kkAccent
import com.kk.pda.ui.theme.kkBg
import com.kk.pda.ui.theme.kkCardBg
import com.kk.pda.ui.theme.kkCardBorder
import com.kk.pda.ui.theme.kkErr
import com.kk.pda.ui.theme.kkMuted
import com.kk.pda.ui.theme.kkText
import java.util.Locale

/**
 * The left scan row and the right qty column share this height so their bottoms line up. In the
 * right column the count cell gets 56 - 22 - 3 = 31dp.
 */
private val ScanRowH = 56.dp

/**
 * Renders the scan tab from state the caller holds. Every tappable control is disabled while busy,
 * and all changes go through vm or the passed callbacks.
 */
@Composable
private fun ScanTabContent(
  vm: PdaViewModel,
  busy: Boolean,
  raw: String,
  onRawChange: (String) -> Unit,
  onEnterSubmit: () -> Unit,
  focusReq: FocusRequester,
  hideIme: () -> Unit,
  qty: String,
  isOfflineSale: Boolean,
  activeMode: InventoryMode,
  hasSale: Boolean,
  isDraftSale: Boolean,
  session: InventorySession,
  customerLine: String,
  total: Double,
  canCheckout: Boolean,
  canSettlePlatform: Boolean,
  bothTickets: Boolean,
  oneSheet: Boolean,
  orderItems: List<LocalItem>,
  packagingActual: Boolean,
  packagingByReturn: Boolean,
  packagingLabel: String,
  shipItems: List<LocalItem>,
  returnItems: List<LocalItem>,
  inboundItems: List<LocalItem>,
  showSkuImage: Boolean,
  logs: List<LogLine>,
  offerPick: Boolean,
  onOpenPick: () -> Unit,
  onOpenNextQty: () -> Unit,
  qtyPadOpen: Boolean,
  onLaunchScan: () -> Unit,
) {
  // 线下零售、退货或草稿销售单：顶部显示选客行；平台拣货单显示报单号
  val showCustomer = isOfflineSale || activeMode == InventoryMode.sale_return || (hasSale && isDraftSale)

  // The customer row takes precedence. The order-number card appears only when no customer row is
  // shown, the mode is platform_pick and order_no is set.
  if (showCustomer) {
    // 客户选择行 - 点击打开客户下拉框
    Card(
      modifier = Modifier
        .fillMaxWidth()
        .clickable(enabled = !busy) { vm.setCustomerPickerOpen(true) },
      shape = RoundedCornerShape(12.dp),
      colors = CardDefaults.cardColors(containerColor = kkCardBg),
      border = BorderStroke(1.dp, kkCardBorder),
    ) {
      Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
          customerLine,
          modifier = Modifier.weight(1f),
          fontSize = 18.sp,
          fontWeight = FontWeight.SemiBold,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
        Text("选客", color = kkAccent, fontSize = 12.sp, lineHeight = 14.sp)
      }
    }
    Spacer(Modifier.height(6.dp))
  } else if (session.order_no != null && activeMode == InventoryMode.platform_pick) {
    Card(
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(12.dp),
      colors = CardDefaults.cardColors(containerColor = kkCardBg),
      border = BorderStroke(1.dp, kkCardBorder),
    ) {
      Text(
        "报单 ${session.order_no}",
        modifier = Modifier.padding(12.dp),
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
      )
    }
    Spacer(Modifier.height(10.dp))
  }

  // 整行：[扫码框][Pick][件数]
  Column(Modifier.fillMaxWidth()) {
    Row(
      verticalAlignment = Alignment.Bottom,
      horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
      // ── 左：扫码框 + Pick ──
      Row(
        modifier = Modifier
          .weight(1f)
          .height(ScanRowH),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // 隐藏输入框接收扫码枪输入，回车提交
        Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
          // The scanner types into this field, which is fully transparent and is filled by the
          // Surface drawn over it. That Surface cannot take focus, so a tap starts a scan without
          // moving focus away from this field. The keyboard is hidden whenever the field gains
          // focus, except while the quantity pad is open. The field is disabled while the pad is
          // open, so scanned keystrokes never land here at that time.
          BasicTextField(
            value = raw,
            onValueChange = onRawChange,
            modifier = Modifier
              .matchParentSize()
              .alpha(0f)
              .focusRequester(focusReq)
              .onFocusChanged { if (it.isFocused && !qtyPadOpen) hideIme() }
              .onPreviewKeyEvent {
                // 吞掉回车的按下与抬起，只在按下时提交
                if (it.key == Key.Enter) {
                  // Enter is consumed on both key down and key up, so it never reaches the field.
                  // Submitting only on key down makes one press submit exactly once.
                  if (it.type == KeyEventType.KeyDown) {
                    onEnterSubmit()
                  }
                  true
                } else {
                  false
                }
              },
            enabled = !busy && !qtyPadOpen,
            readOnly = false,
            textStyle = LocalTextStyle.current.copy(fontSize = 20.sp, fontFamily = FontFamily.Monospace),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.None),
            singleLine = true,
          )
          // 盖在输入框上的可点区域，点击启动扫码
          Surface(
            onClick = onLaunchScan,
            modifier = Modifier
              .fillMaxSize()
              .focusProperties { canFocus = false },
            enabled = !busy,
            shape = RoundedCornerShape(topStart = 12.dp, bottomStart = 12.dp),
            color = kkCardBg,
            border = BorderStroke(1.dp, kkCardBorder),
          ) {
            scanContent1()
          }
        }
        Surface(
          onClick = onOpenPick,
          modifier = Modifier.width(64.dp).fillMaxHeight(),
          enabled = !busy,
          shape = RoundedCornerShape(topEnd = 12.dp, bottomEnd = 12.dp),
          color = kkCardBg,
          border = BorderStroke(1.dp, kkCardBorder),
        ) {
          scanContent2()
        }
      }
      // ── 右：件数 －/＋ 与当前件数 ──
      Column(
        modifier = Modifier.width(80.dp).height(ScanRowH),
        verticalArrangement = Arrangement.spacedBy(3.dp),
      ) {
        // －/＋ 行
        Row(
          modifier = Modifier.fillMaxWidth().height(22.dp),
          horizontalArrangement = Arrangement.spacedBy(3.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // －
          Surface(
            onClick = {
              val d = (qty.toIntOrNull() ?: 1).coerceAtLeast(1)
              vm.setQty((d - 1).coerceAtLeast(1).toString())
            },
            modifier = Modifier.weight(1f).fillMaxHeight(),
            enabled = !busy,
            shape = RoundedCornerShape(topStart = 12.dp),
            color = kkCardBg,
            border = BorderStroke(1.dp, kkCardBorder),
          ) {
            scanContent5()
          }
          // ＋
          Surface(
            onClick = {
              val d = (qty.toIntOrNull() ?: 1).coerceAtLeast(1)
              vm.setQty((d + 1).coerceAtMost(9999).toString())
            },
            modifier = Modifier.weight(1f).fillMaxHeight(),
            enabled = !busy,
            shape = RoundedCornerShape(topEnd = 12.dp),
            color = kkCardBg,
            border = BorderStroke(1.dp, kkCardBorder),
          ) {
            scanContent6()
          }
        }
        // 当前件数
        Surface(
          onClick = onOpenNextQty,
          modifier = Modifier.fillMaxWidth().weight(1f).focusProperties { canFocus = false },
          enabled = !busy,
          shape = RoundedCornerShape(bottomStart = 12.dp, bottomEnd = 12.dp),
          color = kkCardBg,
          border = BorderStroke(1.dp, kkCardBorder),
        ) {
          Box(contentAlignment = Alignment.Center) {
            // An empty qty is shown as 1, the same default the −/＋ buttons use. Those buttons read
            // an empty or non-numeric qty as 1 and keep the result within 1..9999. For example, ""
            // gives 1 with − and 2 with ＋, "0" is read as 1, and "9999" stays 9999 with ＋.
            Text(
              qty.ifEmpty { "1" },
              fontSize = 22.sp,
              fontWeight = FontWeight.Bold,
            )
          }
        }
      }
    }
    // A second full-width entry to the same pick action as the narrow Pick button beside the scan
    // field.
    if (offerPick) {
      Spacer(Modifier.height(8.dp))
      Surface(
        onClick = onOpenPick,
        modifier = Modifier.fillMaxWidth().height(44.dp),
        enabled = !busy,
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFFFFF7ED),
      ) {
        scanContent12()
      }
    }
  }

  if (activeMode == InventoryMode.stock_in) {
    Spacer(Modifier.height(10.dp))
    // The header counts pieces, the sum of qty, not lines.
    val inTotal = inboundItems.sumOf { it.qty }
    Card(
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(12.dp),
      colors = CardDefaults.cardColors(containerColor = kkCardBg),
      border = BorderStroke(1.dp, kkCardBorder),
    ) {
      // 入库：标题行与本单已扫行
      Column {
        Row(
          modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(
            if (inboundItems.isEmpty()) "入库" else "入库 · $inTotal 件",
            modifier = Modifier.weight(1f),
            color = kkText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
          )
          // Clearing is offered only when there is something to clear.
          Surface(
            onClick = { vm.clearInbound() },
            enabled = !busy && inboundItems.isNotEmpty(),
            shape = RoundedCornerShape(8.dp),
            color = kkAccent,
          ) {
            scanContent7()
          }
        }
        if (inboundItems.isEmpty()) {
          Text(
            "扫货码记入本张入库单",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = kkMuted,
            fontSize = 13.sp,
          )
        } else {
          inboundItems.forEach { item ->
            InboundLineRow(item, showSkuImage)
          }
        }
      }
    }
  }

  Spacer(Modifier.height(10.dp))
  // The packaging line never appears in stock_in or stock_out, even when packaging is flagged.
  val showPack = (packagingActual || packagingByReturn)
    && activeMode != InventoryMode.stock_in
    && activeMode != InventoryMode.stock_out
  if (orderItems.isNotEmpty() || shipItems.isNotEmpty() || returnItems.isNotEmpty() || showPack) {
    Card(
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(12.dp),
      colors = CardDefaults.cardColors(containerColor = kkCardBg),
      border = BorderStroke(1.dp, kkCardBorder),
    ) {
      Column {
        val orderQty = orderItems.sumOf { it.qty }
        val shipQty = shipItems.sumOf { it.qty }
        val returnQty = returnItems.sumOf { it.qty }
        val packagingQty =
          if (showPack) {
            // Actual packaging uses packaging_qty, and by-return packaging uses
            // packaging_bill_qty. A null value counts as 0.
            if (packagingActual) session.packaging_qty ?: 0 else session.packaging_bill_qty ?: 0
          } else {
            0
          }
        // Zero counts are dropped from the summary. For example, ship 3, return 0 and order 2 with
        // no packaging give "出 3 ｜ 配货 2". If every count is zero the text is empty.
        val summaryText =
          listOf(
            "出" to shipQty,
            "退" to returnQty,
            "配货" to orderQty,
            packagingLabel to packagingQty,
          )
            .filter { it.second > 0 }
            .joinToString(" ｜ ") { (label, count) -> "$label $count" }
        Row(
          modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(
            summaryText,
            modifier = Modifier.weight(1f),
            color = kkAccent,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Clip,
            maxLines = 1,
          )
          // Locale.US keeps the decimal point as '.', for example 12.5 becomes "¥12.50".
          Text(
            "¥" + String.format(Locale.US, "%.2f", total),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
          )
        }
        if (orderItems.isNotEmpty()) {
          Text(
            "配货单",
            modifier = Modifier.fillMaxWidth().background(Color(0xFFEFF6FF)).padding(horizontal = 12.dp, vertical = 6.dp),
            color = kkAccent,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
          )
          // Order lines are read-only: no sale flags, and a no-op action.
          orderItems.forEach { item -> SaleLineRow(item, busy, false, false, showSkuImage, false, saleLineNoopAction) }
        }
        if (shipItems.isNotEmpty()) {
          Text(
            "出货",
            modifier = Modifier.fillMaxWidth().background(kkBg).padding(horizontal = 12.dp, vertical = 6.dp),
            color = kkMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
          )
          shipItems.forEach { item ->
            SaleLineRow(item, busy, hasSale, isDraftSale, showSkuImage, false, shipLineAction(vm, item))
          }
        }
        if (returnItems.isNotEmpty()) {
          Text(
            "退货",
            modifier = Modifier.fillMaxWidth().background(Color(0xFFFEF2F2)).padding(horizontal = 12.dp, vertical = 6.dp),
            color = kkErr,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
          )
          returnItems.forEach { item ->
            SaleLineRow(item, busy, hasSale, isDraftSale, showSkuImage, true, returnLineAction(vm, item))
          }
        }
        if (showPack) {
          val fee = session.packaging_fee ?: 0.0
          // Only actual packaging can be tapped to remove it. For by-return packaging the action
          // is a no-op and the surface is disabled.
          Surface(
            onClick = packagingAction(packagingActual, vm),
            enabled = packagingActual && !busy,
            color = Color(0xFFFFF7ED),
          ) {
            packagingBadge(packagingQty, fee, packagingLabel, packagingActual)
          }
        }
      }
    }
    Spacer(Modifier.height(10.dp))
  }

  // 平台报单结算：记帐为主按钮，现付为次按钮
  if (canSettlePlatform && !oneSheet) {
    // The platform settle buttons are shown only when the order is not merged into one sheet. With
    // one sheet, the draft-sale buttons below settle both tickets.
    Button(
      onClick = { vm.settlePlatformOrder("on_credit") },
      modifier = Modifier.fillMaxWidth().height(68.dp),
      enabled = !busy,
      shape = RoundedCornerShape(16.dp),
      colors = ButtonDefaults.buttonColors(containerColor = kkAccent),
    ) {
      Text(
        if (bothTickets) "配货单出单（记帐）" else "出单（记帐）",
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
      )
    }
    Spacer(Modifier.height(8.dp))
    OutlinedButton(
      onClick = { vm.settlePlatformOrder("paid") },
      modifier = Modifier.fillMaxWidth().height(52.dp),
      enabled = !busy,
      shape = RoundedCornerShape(12.dp),
    ) {
      Text(
        if (bothTickets) "配货单出单（现付）" else "出单（现付）",
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
      )
    }
    Spacer(Modifier.height(6.dp))
    Text("报单以外的货，和退货、包装，记在下面这张线下单", color = kkMuted, fontSize = 11.sp)
    Spacer(Modifier.height(10.dp))
  }
  if (hasSale && isDraftSale) {
    // Every checkout button in this block shares one enabled state.
    val actionEnabled = canCheckout && !busy
    val creditLabel = if (bothTickets && !oneSheet) "线下单出单（记帐）" else "出单（记帐）"
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // 上排按 3:1 分成两块，中间压一道分隔条
      val splitStart = 3f
      val splitEnd = 1f
      val splitShape = RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
      // BoxWithConstraints is used only so the divider below can read maxWidth. The dimming to 0.4
      // alpha shows the disabled state for the whole split row at once.
      BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().height(43.dp).clip(splitShape).alpha(if (actionEnabled) 1f else 0.4f),
      ) {
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
          Surface(
            onClick = creditAction(oneSheet, vm),
            modifier = Modifier.weight(splitStart).fillMaxHeight(),
            enabled = actionEnabled,
            color = kkAccent,
          ) {
            creditLabelText(creditLabel)
          }
          Surface(
            onClick = { vm.completeSale("paid") },
            modifier = Modifier.weight(splitEnd).fillMaxHeight(),
            enabled = actionEnabled,
            color = Color(0xFFFFF7ED),
          ) {
            scanContent9()
          }
        }
        // This bar is centred on the seam between the 3:1 buttons, which have no spacing between
        // them, so the seam sits at exactly 3/4 of the width. For example, at 320dp wide it is
        // offset by 240 - 4 = 236dp, half the 8dp bar width. The bar sits inside the dimmed box,
        // so it fades with the buttons.
        Box(
          modifier = Modifier
            .align(Alignment.CenterStart)
            .offset(x = maxWidth * (splitStart / (splitStart + splitEnd)) - 4.dp)
            .padding(vertical = 8.dp)
            .width(8.dp).fillMaxHeight()
            .clip(RoundedCornerShape(999.dp))
            .background(kkBg),
        )
      }
      Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The bottom row follows the same oneSheet split as the credit button: checkoutVisit for
        // both tickets, otherwise completeSale. The status passed is "paid" here and "unpaid" on
        // the right.
        OutlinedButton(
          onClick = { if (oneSheet) vm.checkoutVisit("paid") else vm.completeSale("paid") },
          modifier = Modifier.weight(1f).height(43.dp),
          enabled = actionEnabled,
          shape = RoundedCornerShape(bottomStart = 14.dp),
          contentPadding = PaddingValues(horizontal = 8.dp),
        ) {
          scanContent10()
        }
        OutlinedButton(
          onClick = { if (oneSheet) vm.checkoutVisit("unpaid") else vm.completeSale("unpaid") },
          modifier = Modifier.weight(1f).height(43.dp),
          enabled = actionEnabled,
          shape = RoundedCornerShape(bottomEnd = 14.dp),
          contentPadding = PaddingValues(horizontal = 8.dp),
        ) {
          scanContent11()
        }
      }
    }
    // Shown only when both tickets print on one sheet, because the buttons then settle both at
    // once.
    if (oneSheet) {
      Spacer(Modifier.height(6.dp))
      Text("两笔打在一张上，点一次一起出。未付时配货单记帐、线下单未付。", color = kkMuted, fontSize = 11.sp)
    }
    Spacer(Modifier.height(10.dp))
  }

  if (logs.isNotEmpty()) {
    // The expanded flag lives only while logs is non-empty. When the list empties and refills, the
    // block comes back collapsed.
    var expanded by remember { mutableStateOf(false) }
    Surface(onClick = { expanded = !expanded }, color = Color.Transparent) {
      Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(
          "记录（${logs.size}） ${if (expanded) "▾" else "▸"}",
          color = kkMuted,
          fontSize = 12.sp,
        )
        if (expanded) {
          Spacer(Modifier.height(6.dp))
          logs.forEach { line ->
            Row(
              modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
              verticalAlignment = Alignment.Top,
            ) {
              Text(
                line.ts,
                modifier = Modifier.padding(end = 8.dp),
                color = kkMuted,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
              )
              Text(
                line.text,
                color = if (line.ok) kkText else kkErr,
                fontSize = 11.sp,
              )
            }
          }
        }
      }
    }
  }
}

/**
 * A shared empty action for rows that must not respond to taps, such as order lines and uninvoiced
 * packaging.
 */
private val saleLineNoopAction: (() -> Unit) = {}

/**
 * A shipped line is removed when tapped. Any other line in the ship list is refunded.
 */
private fun shipLineAction(model: PdaViewModel, item: LocalItem): (() -> Unit) =
  { if (item.isShipped) model.removeShippedItem(item) else model.refundShippedItem(item) }

/**
 * Tapping a return line always refunds it.
 */
private fun returnLineAction(model: PdaViewModel, item: LocalItem): (() -> Unit) =
  { model.refundShippedItem(item) }

/**
 * When packaging is not invoiced, the shared no-op is returned, so the tap does nothing.
 */
private fun packagingAction(invoiced: Boolean, model: PdaViewModel): (() -> Unit) =
  if (invoiced) { { model.removePackaging() } } else saleLineNoopAction

/**
 * With one sheet, credit checks out both tickets together through checkoutVisit. Otherwise it
 * completes only the offline sale.
 */
private fun creditAction(oneSheet: Boolean, model: PdaViewModel): (() -> Unit) =
  if (oneSheet) { { model.checkoutVisit("on_credit") } } else { { model.completeSale("on_credit") } }

@Composable
private fun scanContent1() {
          Box(contentAlignment = Alignment.Center) {
            Icon(Icons.Default.Add, contentDescription = "选", modifier = Modifier.size(14.dp), tint = kkMuted)
          }
}
@Composable
private fun scanContent2() {
              Box(contentAlignment = Alignment.Center) {
                Text("下", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = kkAccent)
              }
}
@Composable
private fun scanContent5() {
              Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Remove, contentDescription = "－", modifier = Modifier.size(14.dp), tint = kkMuted)
              }
}
@Composable
private fun scanContent6() {
              Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Add, contentDescription = "＋", modifier = Modifier.size(14.dp), tint = kkMuted)
              }
}
@Composable
private fun scanContent7() {
            Box(contentAlignment = Alignment.Center) {
              Text("清", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
            }
}
@Composable
private fun scanContent9() {
            Text("现付", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFFB45300), maxLines = 1, softWrap = false)
}
@Composable
private fun scanContent10() {
            Text("现付", fontSize = 11.sp, maxLines = 1, softWrap = false)
}
@Composable
private fun scanContent11() {
            Text("挂账", fontSize = 11.sp, maxLines = 1, softWrap = false)
}
@Composable
private fun scanContent12() {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
              Text("Pick", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = kkAccent)
            }
}

@Composable
private fun packagingBadge(qty: Int, fee: Double, label: String, posted: Boolean) {
    androidx.compose.foundation.layout.Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
        Text("$label:$qty ¥${"%.2f".format(fee)}${if (posted) " " else ""}", color = Color(0xFFB45300), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun creditLabelText(text: String) {
    androidx.compose.foundation.layout.Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color.White, maxLines = 1, softWrap = false, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}
