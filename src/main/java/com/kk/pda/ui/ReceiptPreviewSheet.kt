package com.kk.pda.ui

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.kk.pda.data.OfflineSale
import com.kk.pda.print.ReceiptHtml
import com.kk.pda.ui.theme.kkAccent
import com.kk.pda.ui.theme.kkCardBg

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
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.08f)
                .align(Alignment.TopCenter)
                .clickable { onClose() }
        )
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .align(Alignment.BottomCenter)
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
            color = kkCardBg
        ) {
            Column(Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("帐单 ${sale.getDisplayNo()}", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
                    TextButton(onClick = onClose) { Text("✕") }
                }
                AndroidView(
                    factory = { WebView(it) },
                    update = { it.loadDataWithBaseURL(null, html, "text/html", "utf-8", null) },
                    modifier = Modifier.fillMaxWidth().weight(1f)
                )
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = onPrint,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = kkAccent)
                ) { Text("打印", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
