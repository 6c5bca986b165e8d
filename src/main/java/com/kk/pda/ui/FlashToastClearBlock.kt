/*
 * Waits the given number of milliseconds, then clears the current toast.
 */
package com.kk.pda.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private fun PdaViewModel.flashToastClearBlock(duration: Long): suspend CoroutineScope.() -> Unit =
    {
        delay(duration)
        _toast.value = null
    }
