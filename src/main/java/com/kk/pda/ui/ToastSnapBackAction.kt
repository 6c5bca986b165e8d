/*
 * Callback that animates the toast offset back to zero over 160 ms, launched in the given scope
 * because animateTo suspends.
 */
package com.kk.pda.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ToastSnapBackAction(
    private val toastScope: CoroutineScope,
    private val toastOffset: Animatable<Float, AnimationVector1D>
) : () -> Unit {
    override fun invoke() {
        toastScope.launch { toastOffset.animateTo(0f, animationSpec = tween(160)) }
    }
}
