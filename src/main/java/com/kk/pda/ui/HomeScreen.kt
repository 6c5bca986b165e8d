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
import com.kk.pda.ui.theme.KkAccent
import com.kk.pda.ui.theme.KkBg
import com.kk.pda.ui.theme.KkErr
import com.kk.pda.ui.theme.KkOk
import com.kk.pda.ui.theme.KkText
import com.kk.pda.ui.theme.KkWarn
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val TopRowMinH = 40.dp
private val ScanRowH = 56.dp

@Composable
fun HomeScreen(model: PdaViewModel = viewModel()) {
    val context = LocalContext.current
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
    val onScanTab = mainTab == 0
    val receiptReady =
        when (receiptRoute) {
            ReceiptRoute.BLUETOOTH -> btPrinter != null
            ReceiptRoute.COMPUTER -> agentPair != null
        }
    // Keyed on readiness, so this runs only on first composition and when readiness flips. A
    // missing printer or agent pairing sends the user to settings once, but the scan tab stays
    // reachable afterwards.
    LaunchedEffect(receiptReady) {
        if (!receiptReady) mainTab = 1
    }

    var raw by remember { mutableStateOf("") }
    // Kept in step with raw on every edit and clear. The submit handler reads this buffer, so any
    // new path that changes raw must update both.
    val rawBuffer = remember { mutableStateOf("") }
    var nextQtyOpen by remember { mutableStateOf(false) }
    var hasCameraPerm by remember {
        mutableStateOf(context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val focusRequester = remember { FocusRequester() }

    val softwareKeyboard = LocalSoftwareKeyboardController.current
    val hostView = LocalView.current
    // Hides through both the keyboard controller and InputMethodManager on this view's window
    // token. It is re-created only when the host view changes.
    val hideInputMethod: () -> Unit = remember(hostView) {
        {
            softwareKeyboard?.hide()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(hostView.windowToken, 0)
        }
    }

    val cameraPermLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            hasCameraPerm = granted
            if (onScanTab && !nextQtyOpen) {
                focusRequester.requestFocus()
                hideInputMethod()
            }
        }
    val cameraScanLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val code = result.data?.getStringExtra("SCAN_RESULT")
            // A cancelled or empty camera result submits nothing. Both values are cleared on every
            // result, so the field is always empty after a camera scan.
            if (!code.isNullOrBlank()) {
                rawBuffer.value = code
                raw = code
                model.submit(code)
            }
            rawBuffer.value = ""
            raw = ""
            // Scan focus is restored only when the quantity pad is not open, so the pad keeps its
            // own input.
            if (onScanTab && !nextQtyOpen) {
                focusRequester.requestFocus()
                hideInputMethod()
            }
        }
    // Without permission, the first tap only asks for it. The permission callback does not open
    // the scanner, so the user taps again after granting.
    val launchScan: () -> Unit = {
        if (!hasCameraPerm) {
            cameraPermLauncher.launch(Manifest.permission.CAMERA)
        } else {
            cameraScanLauncher.launch(Intent(context, CameraScanActivity::class.java))
        }
    }

    // Reports the current screen name to CrashReporter on every tab switch. On the scan tab, focus
    // is taken first and the soft keyboard is hidden shortly after.
    LaunchedEffect(onScanTab) {
        CrashReporter.updateScreen(if (onScanTab) "收银" else "设置")
        if (onScanTab) {
            focusRequester.requestFocus()
            delay(30)
            hideInputMethod()
        }
    }
    // Uses qtyEdit != null rather than qtyEdit, so switching which line is being edited does not
    // restart the refocus. Any key change cancels a pending delay and re-evaluates.
    LaunchedEffect(
        busy,
        customerPickerOpen,
        pickOpen,
        qtyEdit != null,
        nextQtyOpen,
        onScanTab,
    ) {
        // Focus is left alone while busy, off the scan tab, or while any sheet or the quantity pad
        // is open. Once they all close, the scan field takes focus back.
        if (!onScanTab || busy || customerPickerOpen || pickOpen || qtyEdit != null || nextQtyOpen) return@LaunchedEffect
        // Gives a closing sheet time to leave before focus is requested. The 30 ms after focus
        // lets the field settle before the soft keyboard is hidden again.
        delay(80)
        focusRequester.requestFocus()
        delay(30)
        hideInputMethod()
    }

    // An idle session is treated as offline sale.
    val saleMode =
        if (session.mode == "idle") InventoryMode.offline_sale else session.eMode
    val isSale = saleMode == InventoryMode.offline_sale
    val hasSaleDraft = session.offline_sale_id != null
    val saleOpen = session.offline_sale_status != "completed"
    val cartCount = session.offlineSaleItemCount ?: 0
    // A line without subtotal falls back to unitPrice × qty, with a null price counting as 0. For
    // example, 12.5 × 2 gives 25.0.
    val subtotal =
        localItems.sumOf { it.subtotal ?: ((it.unitPrice ?: 0.0) * it.qty) }
    // The session's own sale total wins over the locally summed subtotal.
    val orderAmount = session.offlineSaleTotalAmount ?: subtotal
    // Per-scan and bill fees are mutually exclusive by basis: any basis other than "per_scan" is
    // billed. A null enabled flag counts as enabled, and a zero or missing rate disables both.
    val perScanFee =
        session.packaging_fee_basis == "per_scan" &&
            session.packaging_fee_enabled != false &&
            (session.packaging_fee_per_pair ?: 0.0) > 0.0
    val billFee =
        session.packaging_fee_basis != "per_scan" &&
            session.packaging_fee_enabled != false &&
            (session.packaging_fee_per_pair ?: 0.0) > 0.0 &&
            (session.packaging_bill_qty ?: 0) > 0
    // The custom label is trimmed and cut to 6 characters. A blank label falls back to the default
    // text.
    val feeLabelShort =
        session.packaging_fee_label?.trim().orEmpty().take(6)
            .ifEmpty { "包装扣费" }
    // A packaging fee alone makes the sale non-empty, even with zero cart items.
    val saleHasContent =
        hasSaleDraft && saleOpen && (cartCount > 0 || (session.packaging_fee ?: 0.0) > 0.0)
    val orderLines = localItems.filter { it.lineKind == "order" }
    // In platform_pick mode, an order counts as soon as it has an id, even with no order lines
    // yet.
    val hasOrder =
        session.order_id != null && (saleMode == InventoryMode.platform_pick || orderLines.isNotEmpty())
    val saleLines = localItems.filter { it.lineKind == "sale" }
    val returnLines = localItems.filter { it.lineKind == "return" }
    val mixedCheckout = hasOrder && saleHasContent
    // A combined slip applies only when an order and a sale with content coexist.
    val combinedSlip = mixedCheckout && session.receipt_visit_slip == "combined"
    val customerName = session.customer_name ?: "散客"

    Box(Modifier.fillMaxSize().background(KkBg).statusBarsPadding()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = (if (onScanTab) 134 else 24).dp),
        ) {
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
                    Text(
                        text = meLabel.ifBlank { "KK收银" },
                        modifier = Modifier.weight(1f),
                        color = KkText,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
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
                        if (updateAvailable != null) {
                            Box(
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .offset(2.dp, (-2).dp)
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(KkAccent),
                            )
                        }
                    }
                }
                BrandSeam(platformLogoUrl, Modifier.align(Alignment.BottomCenter).offset(y = 8.dp))
            }

            Spacer(Modifier.height(10.dp))

            Column(Modifier.padding(horizontal = 10.dp)) {
                if (onScanTab) {
                    ScanTabContent(
                        model,
                        busy,
                        raw,
                        {
                            rawBuffer.value = it
                            raw = it
                        },
                        {
                            // Trimmed before submit. Blank input is ignored and left in the field
                            // rather than cleared.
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

        // Drawn after the content so the tint covers it. The toast below is drawn later and stays
        // above the tint.
        flashOverlay?.let { tone ->
            val flashColor =
                when (tone) {
                    ToastTone.SUCCESS -> KkOk
                    ToastTone.WARN -> KkWarn
                    ToastTone.ERROR -> KkErr
                }
            Box(Modifier.fillMaxSize().background(flashColor.copy(alpha = 0.28f)))
        }

        toast?.let { t ->
            val color =
                when (t.tone) {
                    ToastTone.SUCCESS -> KkOk
                    ToastTone.WARN -> KkWarn
                    ToastTone.ERROR -> KkErr
                }
            val prefix =
                when (t.tone) {
                    ToastTone.SUCCESS -> "✓ "
                    ToastTone.WARN -> "⚠ "
                    ToastTone.ERROR -> "✗ "
                }
            // Keyed on the toast, so each new toast starts at rest with offset 0. pointerInput(t)
            // restarts the drag handling per toast as well.
            val toastOffset = remember(t) { Animatable(0f) }
            val toastScope = rememberCoroutineScope()
            // At density 3.0, this threshold is 168 px.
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

    // These sheets and dialogs sit outside the main Box, so they are not clipped by its status bar
    // padding or scroll.
    if (customerPickerOpen) {
        CustomerPickerSheet(model)
    }

    if (pickOpen) {
        PickSheet(model)
    }

    qtyEdit?.let {
        QtyEditSheet(it, model)
    }

    if (nextQtyOpen) {
        NextQtyPad(
            qty.ifEmpty { "1" },
            { nextQtyOpen = false },
            {
                // The pad closes only after the quantity is stored.
                model.setQty(it)
                nextQtyOpen = false
            },
        )
    }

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

    BluetoothPrinterDialog(model)
}
