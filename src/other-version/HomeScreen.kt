/*
 * Builds the main screen from the PdaViewModel ui state flow, recomposing on each emission and
 * sending user actions back through model methods. In Read mode, a hidden one-dp text field takes
 * scanner input, and a left-edge gesture opens a pending-task drawer. In other modes, the middle
 * area shows a loading overlay, a list or the receive view, with input rows, option chips and a
 * bottom bar below it, depending on mode and on whether the keyboard overlay is open. Dialogs are
 * layered over the body, and OverlayHint and Toast are drawn last. ReadModePasteFill collects
 * pasted text locally before handing it to the model.
 */
package com.kk.pda.ui

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kk.pda.print.BluetoothPrinter
import com.kk.pda.print.ReceiptOutputMode
import com.kk.pda.print.ReceiptRoute
import com.kk.pda.print.ReceiptTextLayout
import com.kk.pda.ui.theme.kkAccent
import com.kk.pda.ui.theme.kkBgPage
import com.kk.pda.ui.theme.kkCardBg
import com.kk.pda.ui.theme.kkCardBorder
import com.kk.pda.ui.theme.kkMuted
import com.kk.pda.ui.theme.kkText
import com.kk.pda.ui.theme.kkWarn
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// HomeScreen — top-level Compose UI.

@Composable
fun HomeScreen(model: PdaViewModel) {
    // Collecting the flow as state means every new ui value recomposes the whole screen, so all
    // the conditions below are re-evaluated against the latest state.
    val ui by model.ui.collectAsState()
    // The check is a type test, so readMode is true for every Mode.Read instance whatever data it
    // carries, while other branches compare modes with == and !=.
    val readMode = ui.currentMode is Mode.Read

    // blurKey is only incremented, and it is a key of the focus effect below, so each drawer-open
    // attempt also re-runs the scanner focus request.
    var blurKey by remember { mutableStateOf(0) }
    var blurActive by remember { mutableStateOf(false) }
    // drawerOpen uses rememberSaveable, so the drawer stays open across configuration changes,
    // while blurActive uses plain remember and restarts as false.
    var drawerOpen by rememberSaveable { mutableStateOf(false) }
    var readModePasteVisible by rememberSaveable { mutableStateOf(false) }
    val readScannerFocus = remember { FocusRequester() }

    // Keyed on readMode only, this runs on entry and on each mode switch, and it closes the drawer
    // whenever the screen leaves Read mode.
    LaunchedEffect(readMode) {
        if (!readMode) drawerOpen = false
    }
    // The hidden scanner field gets focus again whenever Read mode starts, the keyboard overlay
    // closes, or blurKey changes; while the overlay is open the request is skipped, so the overlay
    // keeps input.
    LaunchedEffect(readMode, ui.keyboardOverlayOpen, blurKey) {
        if (readMode && !ui.keyboardOverlayOpen) {
            delay(0)
            readScannerFocus.requestFocus()
        }
    }

    // Outside Read mode this lambda does nothing; the drawer, the edge strip and the arrow icon
    // all call it.
    val openDrawerIfRead = {
        if (readMode) {
            // Closing first and reopening after the delay means a repeated call restarts the open
            // sequence rather than leaving the drawer in place.
            drawerOpen = false
            blurKey += 1
            blurActive = true
            // Timing of one call: blur starts at 0 ms, the drawer appears at 180 ms, and the blur
            // clears at about 1980 ms. A drag that fires several times launches one such sequence
            // per call.
            kotlinx.coroutines.MainScope().launch {
                delay(180)
                drawerOpen = true
                delay(1800)
                blurActive = false
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(kkBgPage),
    ) {
        // The scanner field is composed only in Read mode, so readScannerFocus has a target only
        // while the focus effect above is allowed to request it.
        if (readMode) {
            // At 1 dp, with transparent text and cursor, the field is effectively invisible.
            // Scanner keystrokes still land in ui.draftCode, and Done submits the draft and takes
            // focus back for the next scan.
            BasicTextField(
                value = ui.draftCode,
                onValueChange = { model.setDraft(it) },
                modifier = Modifier
                    .size(1.dp)
                    .focusRequester(readScannerFocus),
                singleLine = true,
                cursorBrush = SolidColor(Color.Transparent),
                textStyle = TextStyle(color = Color.Transparent, fontSize = 1.sp),
                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = androidx.compose.ui.text.input.ImeAction.Done,
                ),
                keyboardActions = androidx.compose.foundation.text.KeyboardActions(
                    onDone = { model.submitDraft(); readScannerFocus.requestFocus() },
                ),
            )
        }

        // imePadding lifts the column above the soft keyboard, and the blur modifier applies only
        // while blurActive is true, that is between a drawer-open call and the end of its
        // sequence.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .then(if (blurActive) Modifier.blur(10.dp) else Modifier),
        ) {
            Toolbar(ui, model, readMode)
            SessionPanel(ui, model, openDrawerIfRead)
            // weight(1f) gives the content area all height left over after the toolbar, session
            // panel and whatever bars are added below.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when {
                    // Read mode uses the tiny hidden text field above as the
                    // scanner receiver, so no list is composed here.
                    readMode -> {}
                    // Branch order decides the view: loading with no items shows the overlay, no
                    // items shows ListContent, any mode other than Receive shows ListContent, and
                    // only Receive with items reaches ReceiveContent.
                    ui.loading && ui.receiveItems.isEmpty() -> LoadingOverlay()
                    ui.receiveItems.isEmpty() -> ListContent(ui, model)
                    ui.currentMode != Mode.Receive -> ListContent(ui, model)
                    else -> ReceiveContent(ui, model)
                }
                if (ui.keyboardOverlayOpen) {
                    // Submit is enabled only when the draft is non-empty after
                    // DrawReturnBarcodeEntry.normalize; a draft that normalizes to an empty string
                    // keeps it disabled.
                    DrawReturnKeyboardOverlay(
                        canSubmit = DrawReturnBarcodeEntry.normalize(ui.draftCode).isNotEmpty(),
                        onDraftChange = { model.setDraft(it) },
                        onClear = { model.setDraft("") },
                        onSubmit = { model.submitDraft() },
                        onClose = { model.closeDrawReturnKeyboard() },
                    )
                }
                // The edge affordance shows only in Read mode with the drawer closed and no
                // keyboard overlay, which are the states where opening the drawer applies.
                if (readMode && !drawerOpen && !ui.keyboardOverlayOpen) {
                    Box(
                        Modifier
                            .align(Alignment.CenterStart)
                            .width(14.dp)
                            .fillMaxHeight()
                            .background(kkAccent.copy(alpha = 0.08f)),
                    )
                    // The 56 dp drag zone is wider than the 14 dp tinted strip, giving a larger
                    // touch target. The drawer is triggered at drag start and again for every
                    // rightward delta; leftward deltas are ignored.
                    Box(
                        Modifier
                            .align(Alignment.CenterStart)
                            .width(56.dp)
                            .fillMaxHeight()
                            .draggable(
                                orientation = Orientation.Horizontal,
                                state = rememberDraggableState { dx ->
                                    if (dx > 0f) openDrawerIfRead()
                                },
                                onDragStarted = { openDrawerIfRead() },
                            ),
                    )
                    Icon(
                        Icons.Default.KeyboardArrowRight,
                        contentDescription = "打开代办任务",
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = 2.dp)
                            .clickable(onClick = openDrawerIfRead),
                        tint = kkAccent,
                    )
                }
            }
            if (ui.keyboardOverlayOpen) {
                // The keyboard overlay owns the screen; no paste dock here.
            } else if (ui.currentMode == Mode.Receive && ui.receiveItems.isNotEmpty()) {
                // hasData is false for an empty or whitespace-only receiveInput. The dock appears
                // only in Receive mode with items, which is also when ReceiveContent is shown
                // above.
                PasteDockBar(
                    hasData = !ui.receiveInput.isBlank(),
                    onGrabAndParse = { model.fetchBluetoothAndParse() },
                    onClear = { model.clearReceiveInput() },
                )
            }
            // This input row is shown only in Draw mode while the keyboard overlay is closed; both
            // the IME send action and the append button call submitDraft.
            if (ui.currentMode == Mode.Draw && !ui.keyboardOverlayOpen) {
                // In Draw mode the input sits in this Column above BottomBar,
                // below the list.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF8FAFC))
                        .padding(8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedTextField(
                        value = ui.draftCode,
                        onValueChange = model::setDraft,
                        label = { Text("等待扫码") },
                        singleLine = true,
                        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                            keyboardType = KeyboardType.Text,
                            imeAction = androidx.compose.ui.text.input.ImeAction.Send,
                        ),
                        keyboardActions = KeyboardActions(onSend = { model.submitDraft() }),
                        modifier = Modifier.weight(1f),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color(0xFFFFFDF6),
                            unfocusedContainerColor = Color(0xFFFFFDF6),
                        ),
                        shape = RoundedCornerShape(10.dp),
                    )
                    // The button is disabled while ui.loading is true.
                    Button(
                        onClick = model::submitDraft,
                        enabled = !ui.loading,
                        colors = ButtonDefaults.buttonColors(containerColor = kkAccent),
                        shape = RoundedCornerShape(10.dp),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                    ) { Text("追加", color = Color.White, fontWeight = FontWeight.SemiBold) }
                }
            }
            if (ui.keyboardOverlayOpen) {
                // The keyboard overlay hides the option chip bar.
            } else if (ui.options.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A chip is active only when its optionValues entry is exactly true and it is
                    // not disabled; a missing key gives null and counts as off. The label falls
                    // back to label when shortLabel is empty.
                    ui.options.forEach { o ->
                        val active = ui.optionValues[o.key] == true && !o.disabled
                        FilterChip(
                            selected = active,
                            onClick = { if (!o.disabled) model.toggleOption(o.key) },
                            label = { Text(if (o.shortLabel.isNotEmpty()) o.shortLabel else o.label) },
                            enabled = !o.disabled,
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = kkAccent.copy(alpha = 0.2f),
                                selectedLabelColor = kkAccent,
                            ),
                        )
                    }
                }
            }
            // BottomBar is hidden while the keyboard overlay is open, and in Draw mode it shows
            // only when receiveItems is empty; in every other mode it shows.
            if (!ui.keyboardOverlayOpen && (ui.currentMode != Mode.Draw || ui.receiveItems.isEmpty())) BottomBar(ui, model)
        }

        // The drawer is drawn after the column, so it sits over the body, and it also requires
        // readMode so a stale drawerOpen cannot show it elsewhere.
        if (drawerOpen && readMode) {
            // Each drawer action closes the drawer before calling the model, so the drawer never
            // stays over the dialog or flow it starts.
            ReadPendingDrawer(
                ui = ui,
                model = model,
                onClose = { drawerOpen = false },
                onOpenPasteFill = {
                    drawerOpen = false
                    model.openPasteFillTop()
                },
                onResume = {
                    drawerOpen = false
                    model.resumeOutbound()
                },
            )
        }

        if (readModePasteVisible && readMode) {
            // On submit, this dialog hides itself before model.openPasteFillTop, after
            // ReadModePasteFill has already passed the text through setPasteFillBody.
            ReadModePasteFill(
                onClose = { readModePasteVisible = false },
                onBodyChange = { model.setPasteFillBody(it) },
                onSubmit = {
                    readModePasteVisible = false
                    model.openPasteFillTop()
                },
            )
        }

        // Modals stack on top of the body: paste-fill takes precedence,
        // then bt-picker, then the resume sheet.
        if (ui.pasteFill.isOpen()) {
            // The candidate index from the dialog is shifted down by one before reaching the
            // model, so an index of 1 becomes 0.
            PasteFillDialog(
                open = ui.pasteFill,
                onClose = model::closePasteFill,
                onBodyChange = model::setPasteFillBody,
                onSubmit = model::submitPasteFill,
                onStepBack = model::pasteFillBackToEntry,
                onSelectCandidate = { idx -> model.pickPasteFillCandidate(idx - 1) },
            )
        } else if (ui.btPicker.isOpen()) {
            // The onUnsupported path does not call the model's Bluetooth methods; it only shows a
            // warning through model.warn.
            BtPickerDialog(
                open = ui.btPicker,
                onClose = model::closeBtPicker,
                onSelectDevice = model::selectBluetoothPrinter,
                onUnsupported = { model.warn("当前手机无法开启蓝牙小票机") },
            )
        } else if (ui.resumePicker.isOpen()) {
            ResumeXmailkkSheet(
                open = ui.resumePicker,
                onClose = model::closeResumePicker,
                onFilterChange = model::setResumeFilter,
                onResync = model::resyncXmailkkForResume,
                onPick = model::resumeIntentPreviewFirst,
                onDeleteIntent = model::deletePendingOutboundBill,
            )
        }

        // OverlayHint and Toast come last in the Box, so they draw above the body and any dialog
        // composed before them.
        if (ui.manualPasteMode) OverlayHint(ui)
        Toast(ui)
    }
}

/**
 * Text is held in local state until confirm, which calls onBodyChange with the full text and then
 * onSubmit, in that order. The model therefore has the body before the caller's submit step runs.
 */
@Composable
private fun ReadModePasteFill(
    onClose: () -> Unit,
    onBodyChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    // rememberSaveable keeps a partly pasted message across configuration changes, and the state
    // resets once the dialog leaves composition.
    var body by rememberSaveable { mutableStateOf("") }
    // Confirm stays disabled for blank or whitespace-only text, so onBodyChange and onSubmit are
    // never called with an empty body.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = { onBodyChange(body); onSubmit() },
                enabled = body.isNotBlank(),
            ) { Text("识别") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("取消") } },
        title = { Text("粘贴广联达消息") },
        text = {
            OutlinedTextField(
                value = body,
                onValueChange = { body = it },
                label = { Text("广联达对话原文") },
                minLines = 5,
                maxLines = 10,
            )
        },
    )
}
