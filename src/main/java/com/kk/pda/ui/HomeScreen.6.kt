package com.kk.pda.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.kk.pda.print.BluetoothPrinter
import com.kk.pda.ui.theme.kkAccent
import com.kk.pda.ui.theme.kkText

// Printer-picker dialog of the home screen: shown while the model's picker state is open,
// it lists the paired Bluetooth printers.
@Composable
fun BluetoothPrinterDialog(vm: PdaViewModel) {
    val open by vm.btPickerOpen.collectAsStateWithLifecycle()
    val devices by vm.btDevices.collectAsStateWithLifecycle()
    // LocalContext can only be read during composition, so it is captured here for the
    // non-composable click handler below.
    val context = LocalContext.current
    // While the picker is closed nothing is drawn, but both flows above are still collected.
    if (!open) return
    AlertDialog(
        onDismissRequest = { vm.closeBtPicker() },
        confirmButton = {
            TextButton(onClick = { context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }) {
                // This opens the system Bluetooth settings so the user can pair a printer. The
                // picker stays open.
                Text("蓝牙设置")
            }
        },
        dismissButton = { TextButton(onClick = { vm.closeBtPicker() }) { Text("取消") } },
        title = { Text("选择蓝牙打印机") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // With no paired devices, only this hint is shown and there is no row to tap.
                if (devices.isEmpty()) {
                    Text("系统蓝牙里还没有配对的设备。", color = kkText, fontSize = 13.sp)
                }
                // Tapping a row only asks the model to connect. This dialog never closes itself on
                // a pick.
                devices.forEach { printer: BluetoothPrinter ->
                    Text(
                        printer.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { vm.connectPrinterIfChanged(printer) }
                            .padding(vertical = 6.dp),
                        color = kkAccent,
                        fontSize = 14.sp,
                    )
                }
            }
        },
    )
}
