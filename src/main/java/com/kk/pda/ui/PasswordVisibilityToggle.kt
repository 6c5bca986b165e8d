/*
 * Flips showPwd on each call, and PasswordVisibilityIcon reads that same state to pick its icon.
 */
package com.kk.pda.ui

import androidx.compose.runtime.MutableState

/** 密码可见性切换回调：显式关联 MutableState<Boolean>。 */
private class PasswordVisibilityToggle(private val showPwd: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() { showPwd.value = !showPwd.value }
}
