/*
 * Shows an app update card in Compose, driven by five state flows on PdaViewModel that are
 * collected with lifecycle awareness. While no download is running and no update metadata is
 * present, the card is a fixed-height row with the installed version and a check-for-updates
 * action. Otherwise it expands into a column showing either download progress or the new version's
 * notes with download and dismiss actions. Each tap calls back into the view model, which owns all
 * of this state; the card only reads the flows and forwards actions.
 */
package com.kk.pda.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.kk.pda.BuildConfig
import com.kk.pda.ui.theme.kkAccent
import com.kk.pda.ui.theme.kkCardBg
import com.kk.pda.ui.theme.kkCardBorder
import com.kk.pda.ui.theme.kkMuted
import com.kk.pda.ui.theme.kkOk
import com.kk.pda.ui.theme.kkText

/** 收起状态下卡片的固定高度 */
private val CardMinHeight = 40.dp

@Composable
fun AppUpdateCard(vm: PdaViewModel) {
    // A non-null meta is what puts the card into offer mode, and it also switches the border to
    // the accent colour.
    val meta by vm.updateAvailable.collectAsStateWithLifecycle()
    val checking by vm.updateChecking.collectAsStateWithLifecycle()
    val latestHint by vm.updateLatestHint.collectAsStateWithLifecycle()
    val downloading by vm.updateDownloading.collectAsStateWithLifecycle()
    val progress by vm.updateProgress.collectAsStateWithLifecycle()
    // A running download expands the card even when meta is null, so progress stays visible; for
    // example, downloading=true with meta=null gives the progress view, and downloading=false with
    // meta set gives the offer view.
    val expanded = downloading || meta != null
    Card(
        modifier = Modifier
            .fillMaxWidth()
            // 展开时不能固定 40.dp，否则会被裁成窄条。
            .then(if (!expanded) Modifier.height(CardMinHeight) else Modifier),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = kkCardBg),
        border = BorderStroke(1.dp, if (meta != null) kkAccent else kkCardBorder),
    ) {
        // The collapsed row fills the fixed 40.dp height so its contents can be centred
        // vertically.
        if (!expanded) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "版本 v${BuildConfig.VERSION_NAME}",
                    modifier = Modifier.weight(1f),
                    fontSize = 13.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    color = kkText,
                )
                // checking is tested before latestHint, so if both are true the label reads as
                // checking; clicks are disabled during a check, so repeated taps cannot start
                // further manual checks.
                Text(
                    text = when {
                        checking -> "检查中…"
                        latestHint -> "已是最新版"
                        else -> "检查更新"
                    },
                    color = when {
                        checking -> kkMuted
                        latestHint -> kkOk
                        else -> kkAccent
                    },
                    fontSize = 12.sp,
                    lineHeight = 14.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = !checking) { vm.checkForUpdate(manual = true) }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                )
            }
        } else {
            Column(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // meta!! is only evaluated when downloading is false, and because expanded is
                    // true here, meta must then be non-null in this composition.
                    Text(
                        text = if (downloading) "下载中 ${progress}%" else "新版 v${meta!!.versionName}",
                        modifier = Modifier.weight(1f),
                        fontSize = 13.sp,
                        lineHeight = 16.sp,
                        maxLines = 1,
                        fontWeight = FontWeight.Medium,
                        color = kkAccent,
                    )
                    // The installed version is shown in both expanded modes so the user can
                    // compare it with the new version or the download.
                    Text("当前 v${BuildConfig.VERSION_NAME}", fontSize = 11.sp, color = kkMuted)
                }
                if (downloading) {
                    Spacer(Modifier.height(6.dp))
                    // progress is treated as a percentage and scaled to the indicator's 0 to 1
                    // fraction; for example, 45 becomes 0.45.
                    LinearProgressIndicator(
                        progress = { progress / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else if (meta != null) {
                    // meta is a delegated property, so the compiler cannot smart-cast it even
                    // after the null check; the local copy avoids repeating the assertion.
                    val m = meta!!
                    // Blank notes skip both the text and its spacer, so no empty gap appears above
                    // the buttons.
                    if (m.release_notes.isNotBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            m.release_notes,
                            fontSize = 11.sp,
                            lineHeight = 14.sp,
                            color = kkMuted,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Once the view model sets downloading, this branch is replaced by the
                        // progress view, which removes the button before it can be tapped again.
                        Text(
                            text = "下载升级",
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(kkAccent)
                                .clickable { vm.downloadAndInstallUpdate() }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        // The card goes back to the collapsed row only after the view model makes
                        // meta null while downloading is false, per the expanded rule above.
                        Text(
                            text = "稍后",
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { vm.dismissUpdate() }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            color = kkMuted,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }
}
