/*
 * Shows one sale as a receipt inside a bottom sheet, drawn as HTML in a WebView with a print
 * button below it. The HTML is rebuilt only when the sale, logo URL, avatar URL or paper changes,
 * and the WebView loads that cached string. Closing and printing go back to the caller through
 * onClose and onPrint. busy only decides whether the button is enabled.
 */
package com.kk.pda.ui

import android.webkit.WebView
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.kk.pda.data.OfflineSale
import com.kk.pda.print.ReceiptHtml
import com.kk.pda.ui.theme.kkAccent

// 帐单预览：底部弹窗里按 ReceiptHtml 画出小票，可关闭或再打一张。
@Composable
fun ReceiptPreviewSheet(
    sale: OfflineSale,
    platformLogoUrl: String,
    shopAvatarUrl: String,
    paper: String,
    busy: Boolean,
    onClose: () -> Unit,
    onPrint: () -> Unit,
) {
    // The shop avatar fills in only when the sale carries none of its own, as on the printed slip.
    val html = remember(sale, platformLogoUrl, shopAvatarUrl, paper) {
        val shown = if (sale.shop_avatar.isNullOrBlank() && shopAvatarUrl.isNotBlank()) sale.copy(shop_avatar = shopAvatarUrl) else sale
        ReceiptHtml.build(shown, paper, platformLogoUrl, screenPreview = true)
    }
    BottomSheetFrame("帐单 ${sale.getDisplayNo()}", onClose = onClose, liftForKeyboard = false) {
        // The WebView is created once by factory. update may run again on recomposition and
        // reloads the page from the html string with a null base URL. weight(1f) gives it the
        // height left over after the spacer and the 56 dp button.
        AndroidView(
            factory = { WebView(it) },
            update = { it.loadDataWithBaseURL(null, html, "text/html", "utf-8", null) },
            modifier = Modifier.fillMaxWidth().weight(1f)
        )
        Spacer(Modifier.height(8.dp))
        // While busy is true the button is disabled, so taps do nothing until the caller clears
        // it.
        Button(
            onClick = onPrint,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = kkAccent)
        ) { Text("打印", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
    }
}
