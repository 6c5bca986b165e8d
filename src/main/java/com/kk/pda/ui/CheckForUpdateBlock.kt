/*
 * Builds the coroutine body for an app update check and publishes the result to the update state
 * flows. A manual check also shows feedback to the user, while a background check stays silent.
 * The checking flag is cleared in finally on every exit path.
 */
package com.kk.pda.ui

import com.kk.pda.data.AppUpdateChecker
import kotlinx.coroutines.CoroutineScope

private fun PdaViewModel.checkForUpdateBlock(manual: Boolean): suspend CoroutineScope.() -> Unit =
    {
        try {
            val meta = AppUpdateChecker.fetchLatestMeta(this@checkForUpdateBlock, "")
            when {
                meta == null -> {
                    if (manual) flashWarn("无法连接服务器检查更新")
                    _updateAvailable.value = null
                }

                meta.hasUpdate -> {
                    _updateAvailable.value = meta
                    _updateLatestHint.value = false
                    if (manual) flashToast(ToastTone.WARN, "发现新版本 v${meta.versionName}，请到「设置」升级")
                }

                else -> {
                    _updateAvailable.value = null
                    if (manual) {
                        // The latest-version hint is set only on a manual check, so a background
                        // check that finds nothing leaves it unchanged.
                        _updateLatestHint.value = true
                    }
                }
            }
        } catch (_: Throwable) {
            if (manual) flashWarn("检查更新失败")
            _updateAvailable.value = null
        } finally {
            _updateChecking.value = false
        }
    }
