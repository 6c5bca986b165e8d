package com.kk.pda.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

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
    // A blank shopUrl starts with shopFailed already true, so the platform logo is used without
    // first trying an empty load.
    val effectiveUrl = if (!shopUrl.isNullOrBlank() && !shopFailed) shopUrl else platformUrl
    // This is the same test that picks effectiveUrl, so padding, scale and onError always match
    // the image actually being loaded.
    val isShopLogo = !shopUrl.isNullOrBlank() && !shopFailed
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        // When both URLs are blank, only the white circle is drawn.
        if (effectiveUrl.isNullOrBlank()) return@Box
        // onError only sets the flag while the shop image is shown. The next composition then
        // loads platformUrl. A failing platform logo changes nothing, so there is no retry loop.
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
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(3.dp)
                    .clip(RoundedCornerShape(topStart = 2.dp, bottomStart = 2.dp))
                    .background(Color(0xFFE82626))
            )
            // Keep this equal to the mark's 22dp max width. If the gap is narrower, a wide mark
            // overlaps the bar ends.
            Spacer(modifier = Modifier.width(22.dp))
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
