/*
 * Release handler for the toast drag: at or past the negative threshold the view model dismisses
 * the toast, otherwise the offset animates back to zero over 160 ms.
 */
package com.kk.pda.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ToastReleaseAction(
    private val toastOffset: Animatable<Float, AnimationVector1D>,
    private val dismissThresholdPx: Float,
    private val vm: PdaViewModel,
    private val toastScope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        // With a threshold of 100, offset -120 dismisses, while -80 animates back.
        if (toastOffset.value <= -dismissThresholdPx) {
            vm.dismissToast()
        } else {
            toastScope.launch { toastOffset.animateTo(0f, animationSpec = tween(160)) }
        }
    }
}
