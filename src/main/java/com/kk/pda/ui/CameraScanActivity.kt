/*
 * Shows a full-screen camera barcode scanner and returns the first non-blank decoded text to the
 * caller. The scanner view is created once in onCreate, then reused by the Compose tree, the
 * decode callback and the lifecycle hooks. A title row with a close button and a corner frame are
 * drawn over the preview. A decode returns RESULT_OK with the text under the extra "SCAN_RESULT",
 * while the close button returns RESULT_CANCELED.
 */
package com.kk.pda.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.kk.pda.ui.theme.kkAccent

/**
 * 独立的摄像头扫码页。
 * 对着条码/二维码，扫中后自动回传结果。
 */
class CameraScanActivity : ComponentActivity() {

    /**
     * Set in onCreate before any other member uses it, so onResume and onPause can rely on it
     * being initialized.
     */
    private lateinit var barcodeView: DecoratedBarcodeView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inside apply, barcodeView resolves to the receiver's inner view, not this activity's
        // field, so the decoder restriction applies to the new view. Only CODE_128 and QR codes
        // are decoded.
        barcodeView = DecoratedBarcodeView(this).apply {
            // 同时支持一维码和二维码
            barcodeView.decoderFactory = DefaultDecoderFactory(
                listOf(BarcodeFormat.CODE_128, BarcodeFormat.QR_CODE)
            )
            // 状态提示文字
            try { setStatusText("对准条码 / 二维码") } catch (_: Throwable) {}
        }

        setContent {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
                // The factory hands back the instance already built, so the callback and lifecycle
                // calls act on the view that is on screen.
                AndroidView(factory = { barcodeView }, modifier = Modifier.fillMaxSize())
                // 顶部导航
                Row(
                    modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The weight takes all the free width, which pushes the close button to the
                    // right end of the row.
                    Text("扫码", modifier = Modifier.weight(1f),
                        color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Button(
                        onClick = { setResult(Activity.RESULT_CANCELED); finish() },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White.copy(alpha = 0.2f))
                    ) { Text("✕") }
                }
                // 中间扫描框提示
                ScanCornerFrame(Modifier.align(Alignment.Center))
            }
        }

        // Continuous decoding keeps delivering results, and blank ones are ignored so scanning
        // goes on. On the first non-blank text the view is paused before finish, so no second
        // result is delivered.
        barcodeView.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) {
                val text = result.text!!
                if (text.isNotBlank()) {
                    barcodeView.pause()
                    setResult(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
                    finish()
                }
            }
        })
    }

    /**
     * Starts and stops the camera preview in step with the activity's visible lifecycle.
     */
    override fun onResume() { super.onResume(); barcodeView.resume() }
    override fun onPause()  { super.onPause();  barcodeView.pause() }
}

/**
 * 简单的扫描框四角提示。
 */
@Composable
private fun ScanCornerFrame(modifier: Modifier = Modifier) {
    // The sizes used below are in pixels, not dp. Each corner has a 40 px horizontal arm and a 24
    // px vertical arm. On a 700 px wide canvas, the top-right horizontal arm runs from x 660 to
    // 700.
    Canvas(modifier.size(280.dp, 140.dp)) {
        val w = size.width; val h = size.height
        val line = 3f
        val len = 40f
        val color = kkAccent
        // 四个角
        drawLine(color, 0f, 0f,     len, 0f,   line)
        drawLine(color, 0f, 0f,     0f,  24f,  line)
        drawLine(color, w-len, 0f,  w,   0f,   line)
        drawLine(color, w,  0f,     w,   24f,  line)
        drawLine(color, 0f, h-24f,  0f,  h, line)
        drawLine(color, 0f, h,      len, h,  line)
        drawLine(color, w-len, h,   w,   h,  line)
        drawLine(color, w,  h-24f,  w,   h, line)
    }
}

/**
 * Takes plain coordinates so each corner segment fits on one call, and wraps them in Offsets for
 * the DrawScope drawLine.
 */
private fun DrawScope.drawLine(color: Color, x1: Float, y1: Float, x2: Float, y2: Float, width: Float) {
    drawLine(color, start = Offset(x1,y1), end = Offset(x2,y2), strokeWidth = width)
}
