/*
 * Writing false to the shared flag recomposes any reader of showContactDialog and hides the
 * dialog.
 */
package com.kk.pda.ui

import androidx.compose.runtime.MutableState

/** 关闭联系方式弹窗：显式 invoke() 设置状态控制弹窗隐藏。 */
private class LoginScreenHideContactDialog(private val showContactDialog: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() { showContactDialog.value = false }
}
