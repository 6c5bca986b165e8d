/*
 * Boolean callback that sets the main tab index to zero only when passed true; false leaves it
 * unchanged.
 */
package com.kk.pda.ui

import androidx.compose.runtime.MutableIntState

private class MainTabResetAction(private val mainTabState: MutableIntState) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        if (value) mainTabState.intValue = 0
    }
}
