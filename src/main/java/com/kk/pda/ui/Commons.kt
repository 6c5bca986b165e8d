/*
 * Shows a Coil-loaded image scaled to fit without cropping.
 */
package com.kk.pda.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

@Composable
fun AsyncImageOrNull(url: String?, modifier: Modifier = Modifier) {
    // A null, empty or whitespace-only url emits nothing, leaving no layout node.
    if (url.isNullOrBlank()) return
    AsyncImage(
        model = url, contentDescription = null, modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}
