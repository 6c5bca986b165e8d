package com.kk.pda.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.kk.pda.data.ApiException
import com.kk.pda.data.AuthApi
import com.kk.pda.data.AuthStore
import com.kk.pda.data.InventoryApi
import com.kk.pda.data.InventorySession
import com.kk.pda.data.LastModeStore
import com.kk.pda.data.localizeAuthError
import com.kk.pda.data.SiteConfigApi
import com.kk.pda.print.AgentPair
import com.kk.pda.print.AgentPairStore
import com.kk.pda.print.BluetoothPrinter
import com.kk.pda.print.BluetoothPrinterStore
import com.kk.pda.print.ReceiptOutputMode
import com.kk.pda.print.ReceiptOutputModeStore
import com.kk.pda.print.ReceiptRoute
import com.kk.pda.print.ReceiptRouteStore
import com.kk.pda.print.ReceiptTextLayout
import com.kk.pda.print.ReceiptTextLayoutStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PdaViewModel(application: Application) : AndroidViewModel(application) {
  private val ctx = application.applicationContext
  private val siteConfigApi = SiteConfigApi(ctx)
  private val authApi = AuthApi(ctx)
  private val inventoryApi = InventoryApi(ctx)

  private val _authed = MutableStateFlow(false)
  private val _session = MutableStateFlow(InventorySession(mode = "idle"))
  private val _agentPair = MutableStateFlow<AgentPair>(AgentPairStore.load(ctx))
  private val _receiptRoute = MutableStateFlow<ReceiptRoute>(ReceiptRouteStore.load(ctx))
  private val _receiptOutputMode = MutableStateFlow<ReceiptOutputMode>(ReceiptOutputModeStore.load(ctx))
  private val _receiptTextLayout = MutableStateFlow<ReceiptTextLayout>(ReceiptTextLayoutStore.load(ctx))
  private val _btPrinter = MutableStateFlow<BluetoothPrinter>(BluetoothPrinterStore.load(ctx))
  private val _meLabel = MutableStateFlow("")
  private val _shopAvatarUrl = MutableStateFlow("")
  private val _loginBannerText = MutableStateFlow("")
  private val _loginContactLabel = MutableStateFlow("")
  private val _loginContactCard = MutableStateFlow("")
  private val _platformLogoUrl = MutableStateFlow("")

  fun loadLoginBranding() {
    viewModelScope.launch {
      // A failed fetch leaves the branding fields unchanged.
      val cfg = runCatching { siteConfigApi.fetch() }.getOrNull() ?: return@launch
      runCatching {
        _loginBannerText.value = cfg["banner_text"]?.trim().orEmpty()
        _platformLogoUrl.value = siteConfigApi.resolvePlatformLogo(cfg["platform_logo"])
        _loginContactLabel.value = cfg["pda_login_contact_label"]?.trim().orEmpty()
        _loginContactCard.value = cfg["pda_login_contact_card"]?.trim().orEmpty()
      }
    }
  }

  fun boot() {
    val token = AuthStore.loadToken(ctx)
    // Without a token no network calls run and the ping loop is not started.
    if (token.isNullOrBlank()) {
      _authed.value = false
      return
    }
    _authed.value = true
    _agentPair.value = AgentPairStore.load(ctx)
    _receiptRoute.value = ReceiptRouteStore.load(ctx)
    _receiptOutputMode.value = ReceiptOutputModeStore.load(ctx)
    _receiptTextLayout.value = ReceiptTextLayoutStore.load(ctx)
    _btPrinter.value = BluetoothPrinterStore.load(ctx)
    val unauthorizedDefault = "登录已失效"
    viewModelScope.launch {
      // A failed config fetch is ignored so that the profile lookup still runs.
      runCatching {
        val cfg = siteConfigApi.fetch()
        _platformLogoUrl.value = siteConfigApi.resolvePlatformLogo(cfg["platform_logo"])
        // An empty banner keeps the current text rather than clearing it, unlike
        // loadLoginBranding.
        _loginBannerText.value = cfg["banner_text"].orEmpty().trim().ifEmpty { _loginBannerText.value }
      }
      val me =
        try {
          authApi.me()
        } catch (error: Throwable) {
          // Only an auth failure logs out and ends the launch. Other errors fall back to the
          // username from the stored token payload, and me stays null.
          if (isAuthFailure(error)) {
            forceLogout(localizeAuthError(error.message ?: unauthorizedDefault))
            return@launch
          }
          // The token may have been cleared since boot started, so an empty string is decoded
          // instead.
          val payload = AuthStore.decodePayload(AuthStore.loadToken(ctx) ?: "")
          _meLabel.value = payload?.username?.let { "@$it" } ?: ""
          null
        }
      if (me != null) {
        val company = me.company_name.orEmpty().trim()
        val username = me.username.orEmpty().trim()
        val staffLabel = (me.staff_display_name ?: me.staff_login_name ?: "").trim()
        _shopAvatarUrl.value = me.shop_avatar.orEmpty().trim()
        // Prefer the staff name, combined with company or @username when available.
        _meLabel.value =
          when {
            staffLabel.isNotEmpty() && company.isNotEmpty() -> "$company · $staffLabel"
            staffLabel.isNotEmpty() && username.isNotEmpty() -> "@$username · $staffLabel"
            staffLabel.isNotEmpty() -> staffLabel
            // When company equals username, only the company is shown. Example: company "A",
            // username "b", no staff gives "A · @b".
            company.isNotEmpty() && username.isNotEmpty() && company != username -> "$company · @$username"
            company.isNotEmpty() -> company
            username.isNotEmpty() -> "@$username"
            else -> ""
          }
      }
      // refreshSession must run before restoreLastMode, which reads the refreshed session mode to
      // decide whether to restore. Errors that are not auth failures are dropped here.
      runCatching {
        refreshSession()
        restoreLastMode()
      }.onFailure { error ->
        if (isAuthFailure(error)) {
          forceLogout(localizeAuthError(error.message ?: unauthorizedDefault))
        }
      }
    }
    // These start at once without waiting for the launched profile and session work.
    startPingLoop()
    checkForUpdate(manual = false)
  }

  // Only restores the stored mode while no inventory mode is active; errors are ignored.
  private suspend fun restoreLastMode() {
    if (_session.value.mode != "idle") return
    val mode = LastModeStore.loadOrDefault(ctx)
    runCatching {
      inventoryApi.setMode(mode)
      // Refreshes so the session reflects the mode just set.
      refreshSession()
    }
  }

  private fun isAuthFailure(error: Throwable): Boolean {
    // Status 401 or 403 counts as an auth failure, as does a message containing any listed
    // fragment, with the message lowercased first.
    val apiUnauthorized = (error as? ApiException)?.let { it.status == 401 || it.status == 403 } == true
    val msg = error.message.orEmpty().lowercase()
    return apiUnauthorized ||
      msg.contains("not authenticated") ||
      msg.contains("未登录") ||
      msg.contains("无效token") ||
      msg.contains("登录已失效")
  }

}
