/*
 * Downloads the update APK while streaming progress into the progress flow, then installs it. The
 * downloading flag is cleared in finally.
 */
package com.kk.pda.ui

import android.app.Application
import com.kk.pda.data.AppUpdateChecker
import kotlinx.coroutines.CoroutineScope

private fun PdaViewModel.downloadAndInstallUpdateBlock(app: Application): suspend CoroutineScope.() -> Unit =
    {
        try {
            // runCatching wraps only the download, so an installApk exception escapes onSuccess
            // and reaches the outer catch.
            runCatching { AppUpdateChecker.downloadApk(app) { _updateProgress.value = it } }
                .onSuccess { AppUpdateChecker.installApk(app, it) }
                .onFailure { flashWarn("下载失败：${it.message ?: "未知错误"}") }
        } catch (e: Throwable) {
            flashWarn("升级失败：${e.message ?: "未知错误"}")
        } finally {
            _updateDownloading.value = false
        }
    }
