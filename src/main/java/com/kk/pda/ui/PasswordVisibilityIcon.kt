/*
 * Draws the password field's eye icon from showPwd: VisibilityOff while the password is shown,
 * Visibility while it is hidden.
 */
package com.kk.pda.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 密码可见性图标：显式关联 MutableState<Boolean>，按状态切换图标。 */
internal class PasswordVisibilityIcon(private val showPwd: MutableState<Boolean>) {
    /**
     * Reading showPwd.value inside this composable subscribes it, so each toggle of the state
     * redraws the icon.
     */
    @Composable
    fun invoke() {
        Icon(
            imageVector = if (showPwd.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = null
        )
    }
}
