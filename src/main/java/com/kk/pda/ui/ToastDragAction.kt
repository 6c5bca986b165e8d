/*
 * Drag handler that consumes each pointer change and adds the drag amount to the toast offset,
 * capping the result at zero. The new value is applied with a snap launched in the given scope,
 * because snapTo suspends.
 */
package com.kk.pda.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.input.pointer.PointerInputChange

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ToastDragAction(
    private val toastOffset: Animatable<Float, AnimationVector1D>,
    private val toastScope: CoroutineScope
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        change.consume()
        // For example, offset -20 with a drag of +50 gives 30, which is capped to 0.
        val next = (toastOffset.value + dragAmount).coerceAtMost(0f)
        toastScope.launch { toastOffset.snapTo(next) }
    }
}
