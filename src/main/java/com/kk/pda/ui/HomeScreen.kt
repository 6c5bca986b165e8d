/*
 * Builds the cashier PDA's home screen. It collects the PdaViewModel's state flows, derives sale,
 * order and packaging flags from the session and local lines, and renders either the scan tab or
 * the settings tab. Over the content it draws a bottom mode bar, a flash overlay, a toast that can
 * be swiped away, and the sheets and dialogs the model opens. Hardware-scanner keystrokes go into
 * an invisible text field that keeps taking focus back while no sheet or pad is open; Enter
 * submits the buffered code. A camera scan feeds the same model.submit path. The file also holds
 * the settings cards for the receipt route, the print agent pairing, scan feedback and the
 * Bluetooth printer picker.
 */
package com.kk.pda.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.kk.pda.CrashReporter
import com.kk.pda.data.InventoryMode
import com.kk.pda.print.ReceiptPaper
import com.kk.pda.print.ReceiptRoute
import com.kk.pda.ui.theme.kkAccent
import com.kk.pda.ui.theme.kkBg
import com.kk.pda.ui.theme.kkErr
import com.kk.pda.ui.theme.kkOk
import com.kk.pda.ui.theme.kkText
import com.kk.pda.ui.theme.kkWarn
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import com.kk.pda.ui.theme.kkCardBorder
import com.kk.pda.ui.theme.kkMuted
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import com.kk.pda.data.InventorySession
import com.kk.pda.ui.theme.kkCardBg
import java.util.Locale
import android.os.Build
import com.kk.pda.print.BluetoothPrinter
import com.kk.pda.print.ReceiptOutputMode
import com.kk.pda.print.ReceiptTextLayout
import android.provider.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material.icons.filled.QrCodeScanner
import com.kk.pda.print.AgentFailureReason
import com.kk.pda.print.AgentPair
import com.kk.pda.print.agentFailureHint
import com.kk.pda.scan.ScanFeedbackSettings
import com.kk.pda.scan.SoundLevel
import androidx.compose.foundation.border
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import com.kk.pda.R

/** 卡片顶行的最小高度（无离线提示时卡片即为此高度）。 */
private val TopRowMinH = 40.dp
/**
 * Height shared by the scan box plus Pick row and by the quantity column beside it, so both halves
 * of the scan row end at the same edge.
 */
private val ScanRowH = 56.dp

/**
 * Root composable of the home screen. It owns only UI-local state (current tab, scanner text,
 * quantity-pad flag, camera permission). Everything else comes from the model and is passed down
 * as plain values and callbacks.
 */
@Composable
fun HomeScreen(model: PdaViewModel = viewModel()) {
    val context = LocalContext.current
    // Each flow is collected with collectAsStateWithLifecycle, so any emission recomposes this
    // screen, and collection pauses while the lifecycle is below STARTED.
    val session by model.session.collectAsStateWithLifecycle()
    val localItems by model.localItems.collectAsStateWithLifecycle()
    val inboundItems by model.inboundItems.collectAsStateWithLifecycle()
    val logs by model.logs.collectAsStateWithLifecycle()
    val busy by model.busy.collectAsStateWithLifecycle()
    val toast by model.toast.collectAsStateWithLifecycle()
    val agentPair by model.agentPair.collectAsStateWithLifecycle()
    val agentOnline by model.agentOnline.collectAsStateWithLifecycle()
    val agentLinkIssue by model.agentLinkIssue.collectAsStateWithLifecycle()
    val receiptRoute by model.receiptRoute.collectAsStateWithLifecycle()
    val receiptOutputMode by model.receiptOutputMode.collectAsStateWithLifecycle()
    val receiptTextLayout by model.receiptTextLayout.collectAsStateWithLifecycle()
    val btPrinter by model.btPrinter.collectAsStateWithLifecycle()
    val scanFeedback by model.scanFeedbackState.collectAsStateWithLifecycle()
    val showSkuImage by model.showSkuImage.collectAsStateWithLifecycle()
    val qty by model.qty.collectAsStateWithLifecycle()
    val customerPickerOpen by model.customerPickerOpen.collectAsStateWithLifecycle()
    val pickOpen by model.pickOpen.collectAsStateWithLifecycle()
    val offerPick by model.offerPick.collectAsStateWithLifecycle()
    val qtyEdit by model.qtyEdit.collectAsStateWithLifecycle()
    val previewSale by model.previewSale.collectAsStateWithLifecycle()
    val platformLogoUrl by model.platformLogoUrl.collectAsStateWithLifecycle()
    val shopAvatarUrl by model.shopAvatarUrl.collectAsStateWithLifecycle()
    val meLabel by model.meLabel.collectAsStateWithLifecycle()
    val flashOverlay by model.flashOverlay.collectAsStateWithLifecycle()
    val updateAvailable by model.updateAvailable.collectAsStateWithLifecycle()

    // 0: scan tab, 1: settings tab
    var mainTab by remember { mutableIntStateOf(0) }
    // Drives the tab content, the bottom bar, the extra bottom padding and every focus effect
    // below.
    val onScanTab = mainTab == 0
    // A receipt route counts as ready once its target exists: a chosen Bluetooth printer for
    // BLUETOOTH, or a paired agent for COMPUTER. The when expression has to cover every route.
    val receiptReady =
        when (receiptRoute) {
            ReceiptRoute.BLUETOOTH -> btPrinter != null
            ReceiptRoute.COMPUTER -> agentPair != null
        }
    // Runs on first composition and again whenever readiness flips. If it is not ready, the user
    // lands on the settings tab. The effect never switches back by itself, and because its key
    // does not change on a tab tap, the user can still open the scan tab by hand.
    LaunchedEffect(receiptReady) {
        if (!receiptReady) mainTab = 1
    }

    // Value of the hidden scanner field. Every write also goes to rawBuffer, and the Enter handler
    // reads rawBuffer, so both are updated and cleared together.
    var raw by remember { mutableStateOf("") }
    val rawBuffer = remember { mutableStateOf("") }
    // True while NextQtyPad is shown. It disables the scanner field, and it stops the focus
    // effects and launchers from pulling focus back or hiding the keyboard under the pad.
    var nextQtyOpen by remember { mutableStateOf(false) }
    // Read once, when the screen is first composed, and afterwards changed only by the permission
    // launcher's result.
    var hasCameraPerm by remember {
        mutableStateOf(context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    // Attached to the hidden BasicTextField in ScanTabContent, so focus requests only land while
    // the scan tab is composed.
    val focusRequester = remember { FocusRequester() }

    val softwareKeyboard = LocalSoftwareKeyboardController.current
    val hostView = LocalView.current
    // Hides the soft keyboard in two ways: through the Compose keyboard controller and through
    // InputMethodManager with the host view's window token. Rebuilt only when the host view
    // changes.
    val hideInputMethod: () -> Unit = remember(hostView) {
        {
            softwareKeyboard?.hide()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(hostView.windowToken, 0)
        }
    }

    // Records the permission answer. A grant does not start the camera; the next tap on the scan
    // surface does. Afterwards focus goes back to the scanner field, unless the user has left the
    // scan tab or opened the quantity pad.
    val cameraPermLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            hasCameraPerm = granted
            if (onScanTab && !nextQtyOpen) {
                focusRequester.requestFocus()
                hideInputMethod()
            }
        }
    // Handles the camera activity's result. A non-blank SCAN_RESULT extra is submitted like a
    // scanner code. A cancelled scan has no data, so code is null and nothing is submitted.
    val cameraScanLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val code = result.data?.getStringExtra("SCAN_RESULT")
            if (!code.isNullOrBlank()) {
                rawBuffer.value = code
                raw = code
                model.submit(code)
            }
            // Cleared on every result, cancelled or not, so any half-typed scanner text is dropped
            // as well.
            rawBuffer.value = ""
            raw = ""
            if (onScanTab && !nextQtyOpen) {
                focusRequester.requestFocus()
                hideInputMethod()
            }
        }
    // Shared by the scan surface and the settings tab. Without the camera permission it only asks
    // for it; once the permission is granted, it opens CameraScanActivity.
    val launchScan: () -> Unit = {
        if (!hasCameraPerm) {
            cameraPermLauncher.launch(Manifest.permission.CAMERA)
        } else {
            cameraScanLauncher.launch(Intent(context, CameraScanActivity::class.java))
        }
    }

    // Reports the visible tab to CrashReporter. On entering the scan tab it focuses the hidden
    // field, then hides the keyboard 30 ms later, so a keyboard raised by that focus is dismissed
    // again.
    LaunchedEffect(onScanTab) {
        CrashReporter.updateScreen(if (onScanTab) "收银" else "设置")
        if (onScanTab) {
            focusRequester.requestFocus()
            delay(30)
            hideInputMethod()
        }
    }
    // Keyed on every condition that should keep the scanner field from taking focus. Closing a
    // sheet or the pad changes a key and re-runs the effect. qtyEdit is keyed as a Boolean, so
    // moving from one edited line to another does not re-run it.
    LaunchedEffect(
        busy,
        customerPickerOpen,
        pickOpen,
        qtyEdit != null,
        nextQtyOpen,
        onScanTab,
    ) {
        // While anything else owns input, the scanner field does not take focus back.
        if (!onScanTab || busy || customerPickerOpen || pickOpen || qtyEdit != null || nextQtyOpen) return@LaunchedEffect
        // Waits 80 ms before refocusing, then hides the keyboard 30 ms later, mirroring the tab
        // effect above.
        delay(80)
        focusRequester.requestFocus()
        delay(30)
        hideInputMethod()
    }

    // An idle session is shown as an offline sale; otherwise the session's own eMode decides which
    // buttons and cards appear.
    val saleMode =
        if (session.mode == "idle") InventoryMode.offline_sale else session.eMode
    val isSale = saleMode == InventoryMode.offline_sale
    val hasSaleDraft = session.offline_sale_id != null
    // A null status also counts as open; only the exact value "completed" closes the draft.
    val saleOpen = session.offline_sale_status != "completed"
    // Line count reported by the server for the offline sale; a missing count is treated as an
    // empty cart.
    val cartCount = session.offlineSaleItemCount ?: 0
    val subtotal =
        localItems.sumOf { it.subtotal ?: ((it.unitPrice ?: 0.0) * it.qty) }
    // The server's sale total wins. The local subtotal is only used when the session carries no
    // total.
    val orderAmount = session.offlineSaleTotalAmount ?: subtotal
    // Per-scan packaging fee: the basis must be exactly "per_scan", a null enabled flag counts as
    // enabled, and the per-pair fee must be positive.
    val perScanFee =
        session.packaging_fee_basis == "per_scan" &&
            session.packaging_fee_enabled != false &&
            (session.packaging_fee_per_pair ?: 0.0) > 0.0
    // Bill-based packaging fee: any other basis, including null, with an enabled fee, a positive
    // per-pair price and a positive bill quantity. For example, basis null, enabled null, price
    // 1.0 and bill qty 3 gives billFee true and perScanFee false. The basis test means the two
    // flags are never both true.
    val billFee =
        session.packaging_fee_basis != "per_scan" &&
            session.packaging_fee_enabled != false &&
            (session.packaging_fee_per_pair ?: 0.0) > 0.0 &&
            (session.packaging_bill_qty ?: 0) > 0
    // Label for the packaging button and badge: trimmed and cut to six characters, falling back to
    // a default when blank. For example, "  Packing fee " becomes "Packin".
    val feeLabelShort =
        session.packaging_fee_label?.trim().orEmpty().take(6)
            .ifEmpty { "包装扣费" }
    // Checkout is offered only for an open draft that holds items, or a positive packaging fee
    // with no items.
    val saleHasContent =
        hasSaleDraft && saleOpen && (cartCount > 0 || (session.packaging_fee ?: 0.0) > 0.0)
    val orderLines = localItems.filter { it.lineKind == "order" }
    // An order counts as present in platform_pick mode as soon as the session has an order id; in
    // other modes it also needs at least one local "order" line.
    val hasOrder =
        session.order_id != null && (saleMode == InventoryMode.platform_pick || orderLines.isNotEmpty())
    val saleLines = localItems.filter { it.lineKind == "sale" }
    val returnLines = localItems.filter { it.lineKind == "return" }
    // Both an order and offline sale content are present. Only then can the two receipts be
    // printed as one slip, and only when the session asks for "combined".
    val mixedCheckout = hasOrder && saleHasContent
    val combinedSlip = mixedCheckout && session.receipt_visit_slip == "combined"
    val customerName = session.customer_name ?: "散客"

    // The content column scrolls under the overlays. The 134 dp bottom padding on the scan tab
    // keeps its last items clear of BottomScanBar, which is drawn on top; the settings tab has no
    // bar and needs only 24 dp.
    Box(Modifier.fillMaxSize().background(kkBg).statusBarsPadding()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = (if (onScanTab) 134 else 24).dp),
        ) {
            // Header: the shop mark, the user label and the two tab chips sit in one fixed-height
            // row. BrandSeam is aligned to its bottom and pushed 8 dp further down, so the seam
            // straddles the row's lower edge.
            Box(Modifier.fillMaxWidth()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(TopRowMinH)
                        .padding(horizontal = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HeaderShopMark(shopAvatarUrl, platformLogoUrl)
                    Spacer(Modifier.width(8.dp))
                    // The label falls back to the app name while the model has no user label.
                    Text(
                        text = meLabel.ifBlank { "KK收银" },
                        modifier = Modifier.weight(1f),
                        color = kkText,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The two chips have only their outer corners rounded and sit 3 dp apart, so
                    // together they read as one segmented switch.
                    MainTabChip(
                        "收银",
                        Icons.Outlined.QrCodeScanner,
                        onScanTab,
                        RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp),
                        { mainTab = 0 },
                    )
                    Spacer(Modifier.width(3.dp))
                    Box {
                        MainTabChip(
                            "设置",
                            Icons.Outlined.Settings,
                            !onScanTab,
                            RoundedCornerShape(topEnd = 8.dp, bottomEnd = 8.dp),
                            { mainTab = 1 },
                        )
                        // Small accent dot over the settings chip, shown whenever the model
                        // reports an available update.
                        if (updateAvailable != null) {
                            Box(
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .offset(2.dp, (-2).dp)
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(kkAccent),
                            )
                        }
                    }
                }
                BrandSeam(platformLogoUrl, Modifier.align(Alignment.BottomCenter).offset(y = 8.dp))
            }

            Spacer(Modifier.height(10.dp))

            Column(Modifier.padding(horizontal = 10.dp)) {
                if (onScanTab) {
                    // Arguments are positional and several parameters are named differently inside
                    // ScanTabContent: isSale→isOfflineSale, saleOpen→isDraftSale,
                    // saleHasContent→canCheckout, hasOrder→canSettlePlatform,
                    // mixedCheckout→bothTickets, combinedSlip→oneSheet,
                    // perScanFee→packagingActual, billFee→packagingByReturn, saleLines→shipItems.
                    // Keep the order in step with that signature.
                    ScanTabContent(
                        model,
                        busy,
                        raw,
                        {
                            rawBuffer.value = it
                            raw = it
                        },
                        {
                            // Enter handler for the scanner. It trims the buffer, so "  690123 "
                            // is submitted as "690123". A blank buffer is ignored and left as it
                            // is; after a submit, both copies are cleared for the next scan.
                            val code = rawBuffer.value.trim()
                            if (code.isNotBlank()) {
                                model.submit(code)
                                rawBuffer.value = ""
                                raw = ""
                            }
                        },
                        focusRequester,
                        hideInputMethod,
                        qty,
                        isSale,
                        saleMode,
                        hasSaleDraft,
                        saleOpen,
                        session,
                        customerName,
                        orderAmount,
                        saleHasContent,
                        hasOrder,
                        mixedCheckout,
                        combinedSlip,
                        orderLines,
                        perScanFee,
                        billFee,
                        feeLabelShort,
                        saleLines,
                        returnLines,
                        inboundItems,
                        showSkuImage,
                        logs,
                        offerPick,
                        { model.openPick() },
                        { if (!busy) nextQtyOpen = true },
                        nextQtyOpen,
                        launchScan,
                    )
                } else {
                    // The reset callback hands the model a lambda that switches back to the scan
                    // tab; when it runs is up to the model.
                    SettingsTabContent(
                        model,
                        meLabel,
                        busy,
                        { model.reset { mainTab = 0 } },
                        agentPair,
                        agentOnline,
                        agentLinkIssue,
                        receiptRoute,
                        receiptOutputMode,
                        receiptTextLayout,
                        btPrinter,
                        scanFeedback,
                        showSkuImage,
                        launchScan,
                    )
                }
            }
        }

        // The sale and return cells are bound to fixed modes, while the mode row passes the tapped
        // mode through. The packaging cell is only offered for a per-scan fee outside stock_in and
        // stock_out; a null label hides it.
        if (onScanTab) {
            BottomScanBar(
                saleMode,
                busy,
                { model.switchMode(it) },
                { model.switchMode(InventoryMode.offline_sale) },
                { model.switchMode(InventoryMode.sale_return) },
                if (perScanFee && saleMode != InventoryMode.stock_in && saleMode != InventoryMode.stock_out) {
                    feeLabelShort
                } else {
                    null
                },
                { model.addPackaging() },
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding(),
            )
        }

        // Full-screen tint in the model's flash tone at 28% opacity. It is drawn after the bottom
        // bar, so it covers that too.
        flashOverlay?.let { tone ->
            val flashColor =
                when (tone) {
                    ToastTone.SUCCESS -> kkOk
                    ToastTone.WARN -> kkWarn
                    ToastTone.ERROR -> kkErr
                }
            Box(Modifier.fillMaxSize().background(flashColor.copy(alpha = 0.28f)))
        }

        // Toast card pinned to the top. Tapping it dismisses it, and so does dragging it upward
        // far enough.
        toast?.let { t ->
            val color =
                when (t.tone) {
                    ToastTone.SUCCESS -> kkOk
                    ToastTone.WARN -> kkWarn
                    ToastTone.ERROR -> kkErr
                }
            val prefix =
                when (t.tone) {
                    ToastTone.SUCCESS -> "✓ "
                    ToastTone.WARN -> "⚠ "
                    ToastTone.ERROR -> "✗ "
                }
            // Keyed on the toast itself, so each new toast starts at offset 0 even if the previous
            // one was dragged.
            val toastOffset = remember(t) { Animatable(0f) }
            val toastScope = rememberCoroutineScope()
            // The threshold is 56 dp in pixels; at a density of 3 that is 168 px. Only an upward
            // drag past it dismisses.
            val dismissThresholdPx = with(LocalDensity.current) { 56.dp.toPx() }
            Surface(
                onClick = { model.dismissToast() },
                modifier =
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(start = 12.dp, top = 8.dp, end = 12.dp)
                        .fillMaxWidth()
                        .offset { IntOffset(0, toastOffset.value.roundToInt()) }
                        .pointerInput(t) {
                            // Swipe up past the threshold dismisses, otherwise the toast springs back.
                            detectVerticalDragGestures(
                                onDragEnd = {
                                    if (toastOffset.value < -dismissThresholdPx) {
                                        model.dismissToast()
                                    } else {
                                        toastScope.launch { toastOffset.animateTo(0f) }
                                    }
                                },
                                onDragCancel = {
                                    toastScope.launch { toastOffset.animateTo(0f) }
                                },
                                onVerticalDrag = { change, dragAmount ->
                                    change.consume()
                                    toastScope.launch { toastOffset.snapTo(toastOffset.value + dragAmount) }
                                },
                            )
                        },
                shape = RoundedCornerShape(12.dp),
                color = Color.White,
                shadowElevation = 8.dp,
                border = BorderStroke(1.dp, color),
            ) {
                Text(
                    prefix + t.text,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    color = color,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }

    // Sheets and dialogs are composed outside the root Box, in order, so later ones are stacked
    // above earlier ones. Each one's visibility comes straight from model state.
    if (customerPickerOpen) {
        CustomerPickerSheet(model)
    }

    if (pickOpen) {
        PickSheet(model)
    }

    qtyEdit?.let {
        QtyEditSheet(it, model)
    }

    // The pad opens on the current quantity, or "1" when none is set. Confirming stores the value
    // and closes the pad, and closing re-runs the focus effect so scanning resumes.
    if (nextQtyOpen) {
        NextQtyPad(
            qty.ifEmpty { "1" },
            { nextQtyOpen = false },
            {
                model.setQty(it)
                nextQtyOpen = false
            },
        )
    }

    // ReceiptPaper.load(context) is called again on every recomposition while a preview is shown.
    previewSale?.let { sale ->
        ReceiptPreviewSheet(
            sale,
            platformLogoUrl,
            shopAvatarUrl,
            ReceiptPaper.load(context),
            busy,
            { model.closePreview() },
            { model.printPreview() },
        )
    }

    // Always composed; it draws nothing until the model opens the printer picker.
    BluetoothPrinterDialog(model)
}

/**
 * 顶部标题左侧的店铺头像：白底圆形，有店铺图时显示店铺图，
 * 没有店铺图或店铺图加载失败时退到平台 Logo（[platformUrl]），两者都为空时只留白色圆底。
 *
 * 店铺图铺满圆形（Crop）；平台 Logo 内缩 3dp 显示（Fit）。
 */
@Composable
private fun HeaderShopMark(shopUrl: String?, platformUrl: String?) {
    // 以 shopUrl 为 key：shopUrl 变化时失败标记重置，重新尝试新的店铺图。
    var shopFailed by remember(shopUrl) { mutableStateOf(shopUrl.isNullOrBlank()) }
    // The shop image wins until it is missing or has failed to load. For example, shopUrl ""
    // starts with shopFailed true, so the platform logo is used straight away.
    val effectiveUrl = if (!shopUrl.isNullOrBlank() && !shopFailed) shopUrl else platformUrl
    val isShopLogo = !shopUrl.isNullOrBlank() && !shopFailed
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        // With neither URL available, only the white circle is drawn.
        if (effectiveUrl.isNullOrBlank()) return@Box
        // onError only flips the shop flag. A platform logo that fails to load is not retried and
        // leaves the white circle.
        AsyncImage(
            model = effectiveUrl,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .then(if (!isShopLogo) Modifier.padding(3.dp) else Modifier),
            contentScale = if (isShopLogo) ContentScale.Crop else ContentScale.Fit,
            onError = { if (isShopLogo) shopFailed = true }
        )
    }
}

/**
 * 品牌 LOGO 正下方的分隔条：左红右深灰两段，中间留空放品牌标记。
 */
@Composable
private fun BrandSeam(logoUrl: String?, modifier: Modifier = Modifier) {
    // The seam is 16 dp tall, so the 3 dp bars sit centred with room above and below for the logo.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // 两段纯色等长衔接，用 weight 各占一半，中间隔 22dp。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left half: a red bar with only its outer corners rounded, so its inner end squares
            // off at the gap.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(3.dp)
                    .clip(RoundedCornerShape(topStart = 2.dp, bottomStart = 2.dp))
                    .background(Color(0xFFE82626))
            )
            Spacer(modifier = Modifier.width(22.dp))
            // Right half: the dark bar, mirrored, with weight 1 so both halves stay the same
            // length at any width.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(3.dp)
                    .clip(RoundedCornerShape(topEnd = 2.dp, bottomEnd = 2.dp))
                    .background(Color(0xFF0A0A0A))
            )
        }
        // 品牌标记高 16dp、最宽 22dp，居中落在两段之间的空隙上。
        AsyncImageOrNull(
            logoUrl,
            modifier = Modifier
                .height(16.dp)
                .widthIn(max = 22.dp)
        )
    }
}

// Selectable tab chip: an icon and a label inside a bordered surface.
@Composable
private fun MainTabChip(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    shape: Shape,
    onClick: () -> Unit,
) {
    // The selected chip is accent-filled with white content; an unselected chip takes the page
    // background and a card border.
    val fg = if (selected) Color.White else kkMuted
    val bg = if (selected) kkAccent else kkBg
    val stroke = BorderStroke(1.dp, if (selected) kkAccent else kkCardBorder)
    // Fixed 33 dp height, so both chips match whatever their label width.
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
            Icon(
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

/**
 * Scan tab body, top to bottom: the customer or order header, the scan row with the quantity
 * controls, the inbound card, the line summary card, the platform settlement buttons, the
 * draft-sale checkout buttons and the collapsible log. All state comes in as parameters; actions
 * go straight to the view model.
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

  // The customer row shows for offline sale, for return mode, or while an open draft exists; in
  // any other mode it yields to the order-number card.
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
    // Shown only in platform_pick mode with an order number, and only when the customer row is not
    // shown.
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
    // Bottom alignment keeps the scan box and the quantity column level, since both are ScanRowH
    // tall.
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
          // Invisible field that receives the scanner's keystrokes. It keeps focus through the
          // requester, and on gaining focus it hides the keyboard unless the quantity pad is open.
          // It is disabled while busy or while the pad is open.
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
                  // Enter is consumed on both key down and key up, but submits only on key down,
                  // so one scan submits once and no newline reaches the single-line field. All
                  // other keys pass through to the field.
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
            LaunchScanIcon()
          }
        }
        // Narrow Pick button beside the scan box. It shares the scan box's height and closes the
        // row's right corners.
        Surface(
          onClick = onOpenPick,
          modifier = Modifier.width(64.dp).fillMaxHeight(),
          enabled = !busy,
          shape = RoundedCornerShape(topEnd = 12.dp, bottomEnd = 12.dp),
          color = kkCardBg,
          border = BorderStroke(1.dp, kkCardBorder),
        ) {
          NarrowPickButtonLabel()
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
            QtyMinusIcon()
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
            QtyPlusIcon()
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
            Text(
              qty.ifEmpty { "1" },
              fontSize = 22.sp,
              fontWeight = FontWeight.Bold,
            )
          }
        }
      }
    }
    // Wide Pick button, shown in addition to the narrow one when the model offers a pick.
    if (offerPick) {
      Spacer(Modifier.height(8.dp))
      Surface(
        onClick = onOpenPick,
        modifier = Modifier.fillMaxWidth().height(44.dp),
        enabled = !busy,
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFFFFF7ED),
      ) {
        WidePickButtonLabel()
      }
    }
  }

  // Inbound card, only in stock_in mode. Its header shows the total scanned quantity once any line
  // exists.
  if (activeMode == InventoryMode.stock_in) {
    Spacer(Modifier.height(10.dp))
    // Sum of quantities, not a line count; for example, lines of 2 and 3 show "5".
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
          // Clearing is offered only when there is something to clear and no request is running.
          Surface(
            onClick = { vm.clearInbound() },
            enabled = !busy && inboundItems.isNotEmpty(),
            shape = RoundedCornerShape(8.dp),
            color = kkAccent,
          ) {
            ClearInboundLabel()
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
  // Packaging shows only when a fee applies (per scan or by bill) and the mode is neither stock_in
  // nor stock_out.
  val showPack = (packagingActual || packagingByReturn)
    && activeMode != InventoryMode.stock_in
    && activeMode != InventoryMode.stock_out
  // The summary card is skipped entirely when there are no order, shipped or return lines and no
  // packaging row.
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
            // Per-scan packaging counts the session's packaging quantity; bill packaging counts
            // the bill quantity, and missing values give 0.
            if (packagingActual) session.packaging_qty ?: 0 else session.packaging_bill_qty ?: 0
          } else {
            0
          }
        // Only non-zero counts are joined. For example, ship 3, return 0, order 2 and packaging 1
        // give "出 3 ｜ 配货 2 ｜ <label> 1". When every count is 0 the text is empty while the total
        // still shows.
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
          // Formatted with Locale.US to two decimals, so 12.5 always shows as "¥12.50", with a
          // dot, whatever the device locale.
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
          // Order lines pass hasSale false, so SaleLineRow disables them and the no-op action
          // never runs.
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
          // Shipped lines open their quantity editor, but only while the draft sale is open and
          // nothing is busy.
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
          // Return lines use the return styling (the minus sign and the error colour) and the same
          // draft-only editing rule as shipped lines.
          returnItems.forEach { item ->
            SaleLineRow(item, busy, hasSale, isDraftSale, showSkuImage, true, returnLineAction(vm, item))
          }
        }
        if (showPack) {
          val fee = session.packaging_fee ?: 0.0
          // Only actual packaging can be tapped to edit it. For by-return packaging the action
          // is a no-op and the surface is disabled.
          Surface(
            onClick = packagingAction(packagingActual, vm),
            enabled = packagingActual && !busy,
            color = Color(0xFFFFF7ED),
          ) {
            // Shows the packaging label, quantity and fee; the fee comes from
            // session.packaging_fee and defaults to 0.
            packagingBadge(packagingQty, fee, packagingLabel, packagingActual)
          }
        }
      }
    }
    Spacer(Modifier.height(10.dp))
  }

  // 平台报单结算：记帐为主按钮，现付为次按钮
  if (canSettlePlatform && !oneSheet) {
    // Platform order settlement on credit, the primary action. It is shown only when the two
    // receipts are not combined; a combined slip settles through the draft-sale buttons below.
    Button(
      onClick = { vm.settlePlatformOrder("on_credit") },
      modifier = Modifier.fillMaxWidth().height(68.dp),
      enabled = !busy,
      shape = RoundedCornerShape(16.dp),
      colors = ButtonDefaults.buttonColors(containerColor = kkAccent),
    ) {
      // The labels name the order slip explicitly when an offline sale will also be printed.
      Text(
        if (bothTickets) "配货单出单（记帐）" else "出单（记帐）",
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
      )
    }
    Spacer(Modifier.height(8.dp))
    // Secondary settlement as paid now. The same settlePlatformOrder entry point is called with
    // "paid" instead of "on_credit".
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
    // Tells the user that extra goods, returns and packaging stay on the offline sale shown below.
    Text("报单以外的货，和退货、包装，记在下面这张线下单", color = kkMuted, fontSize = 11.sp)
    Spacer(Modifier.height(10.dp))
  }
  // Checkout block for an open draft. All of its buttons share one enabled flag: there must be
  // content to check out and no request in flight.
  if (hasSale && isDraftSale) {
    val actionEnabled = canCheckout && !busy
    // The longer label is used only when two separate receipts will print.
    val creditLabel = if (bothTickets && !oneSheet) "线下单出单（记帐）" else "出单（记帐）"
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // 上排按 3:1 分成两块，中间压一道分隔条
      val splitStart = 3f
      // The top row is split 3:1 between the credit and paid-now surfaces; the divider below is
      // placed from the same ratio.
      val splitEnd = 1f
      val splitShape = RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
      // BoxWithConstraints provides maxWidth for placing the divider. When disabled, the whole
      // block is dimmed to 40% instead of relying on each surface's own disabled look.
      BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().height(43.dp).clip(splitShape).alpha(if (actionEnabled) 1f else 0.4f),
      ) {
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
          // With a combined slip, credit checks out the whole visit; otherwise it completes only
          // the offline sale.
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
            SplitPaidButtonLabel()
          }
        }
        // Places the 8 dp pill on the 3:1 boundary: maxWidth × 3/4 − 4 dp. At 360 dp wide that is
        // 270 − 4 = 266 dp, so the pill covers 266–274 dp, centred on the join.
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
      // Second row: paid now and unpaid. Each one checks out the whole visit when the slip is
      // combined, and completes just the offline sale otherwise.
      Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        OutlinedButton(
          onClick = { if (oneSheet) vm.checkoutVisit("paid") else vm.completeSale("paid") },
          modifier = Modifier.weight(1f).height(43.dp),
          enabled = actionEnabled,
          shape = RoundedCornerShape(bottomStart = 14.dp),
          contentPadding = PaddingValues(horizontal = 8.dp),
        ) {
          PaidButtonLabel()
        }
        OutlinedButton(
          onClick = { if (oneSheet) vm.checkoutVisit("unpaid") else vm.completeSale("unpaid") },
          modifier = Modifier.weight(1f).height(43.dp),
          enabled = actionEnabled,
          shape = RoundedCornerShape(bottomEnd = 14.dp),
          contentPadding = PaddingValues(horizontal = 8.dp),
        ) {
          UnpaidButtonLabel()
        }
      }
    }
    // Explains combined checkout: one tap settles both, and unpaid puts the order on credit and
    // leaves the offline sale unpaid.
    if (oneSheet) {
      Spacer(Modifier.height(6.dp))
      Text("两笔打在一张上，点一次一起出。未付时配货单记帐、线下单未付。", color = kkMuted, fontSize = 11.sp)
    }
    Spacer(Modifier.height(10.dp))
  }

  if (logs.isNotEmpty()) {
    // Remembered inside the non-empty branch, so if the log empties and fills again, the list
    // starts collapsed.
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
          // Each log entry shows its timestamp in monospace; entries not marked ok are shown in
          // the error colour.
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
 * Shared no-op click action for rows that must not respond, such as order lines and bill
 * packaging.
 */
private val saleLineNoopAction: (() -> Unit) = {}

/**
 * Tapping a shipped line opens its quantity editor, where 0 removes it.
 */
private fun shipLineAction(model: PdaViewModel, item: LocalItem): (() -> Unit) =
  { model.openQtyEdit(item) }

/**
 * Tapping a return line always opens its quantity editor.
 */
private fun returnLineAction(model: PdaViewModel, item: LocalItem): (() -> Unit) =
  { model.openQtyEdit(item) }

/**
 * `invoiced` receives the per-scan (actual) packaging flag. Only then does a tap open the
 * packaging quantity editor; otherwise the shared no-op is used.
 */
private fun packagingAction(invoiced: Boolean, model: PdaViewModel): (() -> Unit) =
  if (invoiced) { { model.openPackagingQtyEdit() } } else saleLineNoopAction

/**
 * Picks the credit action the same way as the paid and unpaid buttons: whole-visit checkout for a
 * combined slip, otherwise the offline sale only.
 */
private fun creditAction(oneSheet: Boolean, model: PdaViewModel): (() -> Unit) =
  if (oneSheet) { { model.checkoutVisit("on_credit") } } else { { model.completeSale("on_credit") } }

/**
 * Fixed content of the scan-row surfaces follows: a centred icon or short label each, kept
 * separate from ScanTabContent's layout.
 */
@Composable
private fun LaunchScanIcon() {
          Box(contentAlignment = Alignment.Center) {
            Icon(Icons.Default.Add, contentDescription = "选", modifier = Modifier.size(14.dp), tint = kkMuted)
          }
}
@Composable
private fun NarrowPickButtonLabel() {
              Box(contentAlignment = Alignment.Center) {
                Text("下", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = kkAccent)
              }
}
@Composable
private fun QtyMinusIcon() {
              Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Remove, contentDescription = "－", modifier = Modifier.size(14.dp), tint = kkMuted)
              }
}
@Composable
private fun QtyPlusIcon() {
              Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Add, contentDescription = "＋", modifier = Modifier.size(14.dp), tint = kkMuted)
              }
}
@Composable
private fun ClearInboundLabel() {
            Box(contentAlignment = Alignment.Center) {
              Text("清", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
            }
}
/**
 * Uses the same amber as the packaging badge, on the same light orange fill.
 */
@Composable
private fun SplitPaidButtonLabel() {
            Text("现付", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFFB45300), maxLines = 1, softWrap = false)
}
@Composable
private fun PaidButtonLabel() {
            Text("现付", fontSize = 11.sp, maxLines = 1, softWrap = false)
}
@Composable
private fun UnpaidButtonLabel() {
            Text("挂账", fontSize = 11.sp, maxLines = 1, softWrap = false)
}
@Composable
private fun WidePickButtonLabel() {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
              Text("Pick", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = kkAccent)
            }
}

/**
 * Renders "label:qty ¥fee" with the fee to two decimals; for example, qty 3 and fee 1.5 give
 * "<label>:3 ¥1.50".
 */
@Composable
private fun packagingBadge(qty: Int, fee: Double, label: String, posted: Boolean) {
    Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
        Text("$label:$qty ¥${"%.2f".format(fee)}${if (posted) " " else ""}", color = Color(0xFFB45300), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Centres the credit label in the full surface both ways and keeps it on one line.
 */
@Composable
private fun creditLabelText(text: String) {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color.White, maxLines = 1, softWrap = false, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}

/**
 * Settings card for the receipt output: route (computer agent or Bluetooth), output mode, text
 * layout when in text mode, and the Bluetooth printer controls. HomeScreen's receiptReady reads
 * the same route and printer, so changes here can decide whether the scan tab is ready.
 */
@Composable
fun ReceiptRouteCard(
    vm: PdaViewModel,
    busy: Boolean,
    route: ReceiptRoute,
    outputMode: ReceiptOutputMode,
    textLayout: ReceiptTextLayout,
    printer: BluetoothPrinter?,
) {
    val ctx = LocalContext.current
    // Bluetooth runtime permissions only exist from Android 12 (API 31) on.
    val btPerm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    } else {
        arrayOf<String>()
    }
    // Opens the picker when every requested permission is granted, or when none were needed; any
    // denial shows a warning through the model instead.
    val askBt = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (btPerm.isEmpty() || granted.values.all { it }) {
            vm.openBtPicker()
        } else {
            vm.warn("\u8981\u8fde\u84dd\u7259\u5c0f\u7968\u673a\uff0c\u9700\u8981\u5141\u8bb8\u84dd\u7259\u6743\u9650")
        }
    }
    // With an empty permission list, `any` is false, so older devices open the picker directly.
    // Otherwise a single missing permission starts the request for both.
    val openPicker: () -> Unit = {
        if (btPerm.any { ctx.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            askBt.launch(btPerm)
        } else {
            vm.openBtPicker()
        }
    }
    // Four hints: text mode and graphic mode, each worded for the computer route or for Bluetooth.
    // The first matching branch wins, so text mode is tested before the route.
    val modeHint = when {
        outputMode == ReceiptOutputMode.TEXT && route == ReceiptRoute.COMPUTER ->
            "\u6587\u672c\u7248\uff1a\u7ecf KK\u642d\u6863\u6253\u7b49\u5bbd\u5c0f\u7968\uff1b\u91d1\u989d\u300c\u5143\u300d\uff1b\u7968\u5c3e\u6863\u53e3\u7f51\u9875\u4e8c\u7ef4\u7801\u3002\u8001\u70ed\u654f\u66f4\u7a33\u3002"
        outputMode == ReceiptOutputMode.TEXT ->
            "\u6587\u672c\u7248\uff1a\u8001\u673a\u66f4\u7a33\u3002\u91d1\u989d\u663e\u793a\u300c\u5143\u300d\uff1b\u7968\u5c3e\u653e\u5927\u6863\u53e3\u7f51\u9875\u4e8c\u7ef4\u7801\u3002"
        route == ReceiptRoute.COMPUTER ->
            "\u56fe\u6587\u7248\uff1a\u5e97\u62db\u4e0e\u7248\u5f0f\u5b8c\u6574\u3002\u82e5\u65ad\u9875\u6216\u4e71\u7801\uff0c\u8bf7\u6539\u7528\u6587\u672c\u7248\u3002"
        else ->
            "\u56fe\u6587\u7248\uff1a\u4e0e\u7535\u8111\u5c0f\u7968\u540c\u7248\u5f0f\u3002\u82e5\u65ad\u9875\u6216\u4e71\u7801\uff0c\u8bf7\u6539\u7528\u6587\u672c\u7248\u3002"
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = kkCardBg),
        border = BorderStroke(1.dp, kkCardBorder),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                "\u5c0f\u7968\u51fa\u53e3",
                color = kkText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FeedbackChip("\u7535\u8111\u5c0f\u7968\u673a", route == ReceiptRoute.COMPUTER, kkAccent) {
                    vm.setReceiptRoute(ReceiptRoute.COMPUTER)
                }
                FeedbackChip("\u84dd\u7259\u5c0f\u7968\u673a", route == ReceiptRoute.BLUETOOTH, kkAccent) {
                    vm.setReceiptRoute(ReceiptRoute.BLUETOOTH)
                }
            }
            Text(
                "\u8f93\u51fa\u65b9\u5f0f",
                color = kkText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 14.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FeedbackChip("\u56fe\u6587\u7248", outputMode == ReceiptOutputMode.GRAPHIC, kkAccent) {
                    vm.setReceiptOutputMode(ReceiptOutputMode.GRAPHIC)
                }
                FeedbackChip("\u6587\u672c\u7248", outputMode == ReceiptOutputMode.TEXT, kkAccent) {
                    vm.setReceiptOutputMode(ReceiptOutputMode.TEXT)
                }
            }
            Text(modeHint, color = kkMuted, fontSize = 11.sp, lineHeight = 14.sp)
            // The text-layout choice only applies to text output, so it is hidden in graphic mode.
            if (outputMode == ReceiptOutputMode.TEXT) {
                Text(
                    "\u6587\u672c\u7248\u5f0f",
                    color = kkText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 14.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FeedbackChip("\u5206\u884c", textLayout == ReceiptTextLayout.SPLIT, kkAccent) {
                        vm.setReceiptTextLayout(ReceiptTextLayout.SPLIT)
                    }
                    FeedbackChip("\u540c\u884c", textLayout == ReceiptTextLayout.COMPACT, kkAccent) {
                        vm.setReceiptTextLayout(ReceiptTextLayout.COMPACT)
                    }
                }
                val layoutHint = if (textLayout == ReceiptTextLayout.COMPACT) {
                    "\u540c\u884c\uff1a\u8d27\u53f7+\u6570\u91cf\u4e0e\u91d1\u989d\u5c3d\u91cf\u540c\u4e00\u884c\uff0c\u5e76\u6309\u7eb8\u5bbd\u9876\u6ee1\uff0c\u5c11\u7559\u53f3\u4fa7\u7a7a\u767d\u3002"
                } else {
                    "\u5206\u884c\uff1a\u8d27\u53f7\u4e00\u884c\u3001\u6570\u91cf\u91d1\u989d\u4e0b\u4e00\u884c\u3002\u7a84\u673a\u66f4\u7a33\uff1b\u7eb8\u5bbd\u4ecd\u4f1a\u7565\u5c55\u5217\u5bbd\u3002"
                }
                Text(layoutHint, color = kkMuted, fontSize = 11.sp, lineHeight = 14.sp)
            }
            if (route == ReceiptRoute.BLUETOOTH) {
                // Without a chosen printer, a prompt is shown in the warning colour instead of a
                // name.
                val name = printer?.name
                    ?: "\u8fd8\u6ca1\u9009\u3002\u5148\u5728\u7cfb\u7edf\u84dd\u7259\u91cc\u914d\u5bf9\uff0c\u518d\u70b9\u9009\u62e9\u3002"
                Text(
                    name,
                    color = if (printer == null) kkWarn else kkText,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "\u9009\u62e9",
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = !busy) { openPicker() }
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        color = kkAccent,
                        fontSize = 12.sp,
                    )
                    // Test print and clear are offered only once a printer is chosen; all three
                    // actions are disabled while busy.
                    if (printer != null) {
                        Text(
                            "\u8bd5\u6253",
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(enabled = !busy) { vm.testBtPrint() }
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                            color = kkAccent,
                            fontSize = 12.sp,
                        )
                        Text(
                            "\u6e05\u9664",
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(enabled = !busy) { vm.clearBtPrinter() }
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                            color = kkMuted,
                            fontSize = 12.sp,
                        )
                    }
                }
            } else {
                // The computer route needs no local device; pairing happens in the agent card.
                Text(
                    "\u8d70\u6863\u53e3\u7535\u8111\u4e0a\u7684\u5c0f\u7968\u673a\u3002\u4e0b\u9762\u914d\u5bf9 KK\u642d\u6863\u3002",
                    color = kkMuted,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                )
            }
        }
    }
}

// Printer-picker dialog of the home screen: shown while the model's picker state is open,
// it lists the paired Bluetooth printers.
@Composable
fun BluetoothPrinterDialog(vm: PdaViewModel) {
    // Both flows are collected before the early return, so the dialog reappears with current
    // devices as soon as the picker opens.
    val open by vm.btPickerOpen.collectAsStateWithLifecycle()
    val devices by vm.btDevices.collectAsStateWithLifecycle()
    val context = LocalContext.current
    if (!open) return
    AlertDialog(
        onDismissRequest = { vm.closeBtPicker() },
        confirmButton = {
            TextButton(onClick = { context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }) {
                Text("蓝牙设置")
            }
        },
        dismissButton = { TextButton(onClick = { vm.closeBtPicker() }) { Text("取消") } },
        title = { Text("选择蓝牙打印机") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // An empty device list shows a hint, which lets the user pair first through the
                // settings button.
                if (devices.isEmpty()) {
                    Text("系统蓝牙里还没有配对的设备。", color = kkText, fontSize = 13.sp)
                }
                // Each paired device is a tappable name that hands the printer to the model.
                devices.forEach { printer: BluetoothPrinter ->
                    Text(
                        printer.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { vm.chooseBtPrinter(printer) }
                            .padding(vertical = 6.dp),
                        color = kkAccent,
                        fontSize = 14.sp,
                    )
                }
            }
        },
    )
}

/** 打印 agent 配对状态卡（可点击扫码）。
 *  [pair]：已配对则非空；[online]：已配对时 agent 是否在线（false 表示离线）；
 *  未配对时为 null。*/
@Composable
fun AgentCard(
    model: PdaViewModel,
    pair: AgentPair?,
    online: Boolean?,
    reason: AgentFailureReason?,
    launchScan: () -> Unit,
) {
    // 已配对：浅绿底；未配对：暖黄底提示扫码
    val bg = if (pair != null) Color(0xFFECFDF5) else Color(0xFFFFF7ED)
    // The hint is built only for a paired agent explicitly reported offline; a null online value
    // counts as not offline. A missing reason falls back to OFFLINE.
    val offlineHint = if (pair != null && online == false) {
        agentFailureHint(reason ?: AgentFailureReason.OFFLINE, pair)
    } else null
    // With no hint, the card is fixed at TopRowMinH to match the other settings cards; with a
    // hint, it grows to fit the extra text.
    Card(
        modifier = Modifier.fillMaxWidth()
            .then(if (offlineHint == null) Modifier.height(TopRowMinH) else Modifier),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = bg),
        border = BorderStroke(1.dp, kkCardBorder),
    ) {
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = if (offlineHint == null) 0.dp else 6.dp)) {
            // The status row shrinks to 32 dp when a hint follows, and the column gains 6 dp of
            // vertical padding.
            Row(
                modifier = Modifier.fillMaxWidth().height(if (offlineHint == null) TopRowMinH else 32.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 状态点：已配对在线=绿；离线=橙提示；未配对=灰
                Box(
                    modifier = Modifier.size(8.dp).clip(CircleShape)
                        .background(if (pair == null) Color(0xFFD4D4D8) else if (online == false) kkWarn else kkOk),
                )
                Spacer(Modifier.width(8.dp))
                // Paired and offline, paired, or unpaired, checked in that order; the host comes
                // from the pair.
                val statusText = when {
                    pair != null && online == false -> "搭档 · ${pair.host}（离线）"
                    pair != null -> "搭档 · ${pair.host}"
                    else -> "未配对 · 扫 KK搭档 二维码"
                }
                Text(
                    text = statusText,
                    modifier = Modifier.weight(1f),
                    color = kkText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The QR icon is always shown, so an agent can be re-paired even while one is
                // already paired.
                Icon(
                    Icons.Filled.QrCodeScanner,
                    contentDescription = "扫码配对 KK搭档",
                    modifier = Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).clickable { launchScan() }.padding(4.dp),
                    tint = kkAccent,
                )
                // Unpairing is offered only while a pair exists.
                if (pair != null) {
                    Spacer(Modifier.width(2.dp))
                    Text(
                        text = "解除",
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { model.clearAgentPair() }
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        color = kkMuted,
                        fontSize = 12.sp,
                        lineHeight = 14.sp,
                    )
                }
            }
            if (offlineHint != null) {
                Text(
                    text = offlineHint,
                    color = kkWarn,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

@Composable
fun ScanFeedbackCard(
    model: PdaViewModel,
    settings: ScanFeedbackSettings,
    showSkuImage: Boolean,
) {
    // Same fixed height as the unpaired agent card, so the settings cards line up.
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
            // Sound cycles through three levels shown as one character; the chip counts as active
            // at any level but OFF.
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
            FeedbackChip(
                label = "图${if (showSkuImage) "开" else "关"}",
                active = showSkuImage,
                accent = kkAccent,
                onClick = { model.toggleShowSkuImage() },
            )
            // The trailing weighted spacer keeps the chips packed to the left.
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
    // Active chips take the accent border and text on a light orange fill; inactive chips take the
    // page background and muted text.
    val shape = RoundedCornerShape(8.dp)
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
    // Return rows use the error colour and a minus sign; other rows show "×", so quantity 2 reads
    // "×2" or "−2".
    val amtColor = if (isReturn) kkErr else kkAccent
    val sign = if (isReturn) "−" else "×"
    // Clickable only for an open draft sale and while idle; order rows pass hasSale false and
    // never respond.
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
            // With images turned on, a line without an image URL gets a same-size placeholder box,
            // so the rows stay aligned.
            if (showSkuImage) {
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
            Column(Modifier.weight(1f)) {
                Text(item.name, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Shown when either attribute is present, with the other left blank; for example,
                // colour "Red" and no size show "Red/".
                if (!item.color.isNullOrBlank() || !item.size.isNullOrBlank()) {
                    Text("${item.color ?: ""}/${item.size ?: ""}", color = kkMuted, fontSize = 12.sp)
                }
            }
            Text("${sign}${item.qty}", color = amtColor, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
    }
}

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
    // The vertical gradient fades from transparent to the page background, so the content
    // scrolling under the bar fades out above it.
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
            // Mode row: platform pick, stock in and stock out. Each cell is selected when its mode
            // is active and passes its own mode to onMode.
            ScanBarCell(
                "平台拣货", painterResource(R.drawable.ic_bar_pick),
                selected = activeMode == InventoryMode.platform_pick, enabled = !busy,
                height = 33.dp,
                shape = RoundedCornerShape(topStart = 11.dp),
                onClick = { onMode(InventoryMode.platform_pick) },
            )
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
        Spacer(Modifier.height(6.dp))
        // 操作条（左下/右下圆角）
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The sale cell is selected in offline_sale mode. Because an idle session is shown as
            // offline_sale, it is also selected before any mode is chosen.
            ScanBarCell(
                "销售", painterResource(R.drawable.ic_bar_sale),
                selected = activeMode == InventoryMode.offline_sale, enabled = !busy,
                height = 39.dp,
                shape = RoundedCornerShape(bottomStart = 11.dp),
                onClick = onSale,
            )
            // The packaging cell is an action rather than a mode, so it is never shown as
            // selected; it appears only when a label is passed.
            if (packagingLabel != null) {
                ScanBarCell(
                    packagingLabel, painterResource(R.drawable.ic_bar_pack),
                    selected = false, enabled = !busy, action = true,
                    height = 39.dp,
                    shape = RoundedCornerShape(0.dp),
                    onClick = onPackaging,
                )
            }
            // The return cell uses the error colour as its accent and closes the bar's
            // bottom-right corner.
            ScanBarCell(
                "退货", painterResource(R.drawable.ic_bar_return),
                selected = activeMode == InventoryMode.sale_return, enabled = !busy,
                accent = kkErr,
                height = 39.dp,
                shape = RoundedCornerShape(bottomEnd = 11.dp),
                onClick = onReturn,
            )
        }
    }
}
