/*
 * Drives a handheld scanning client's screen state: sign-in, the server-side inventory session fed
 * by barcode scans, draft counter-sale lines, checkout and settlement of pickup orders, and
 * receipt printing through a paired desktop agent or a bonded Bluetooth printer. Each piece of UI
 * state lives in a private MutableStateFlow that is exposed read-only, and persisted settings are
 * written to their store before the flow is updated. Construction runs loadLoginBranding and then
 * boot. Boot goes further only when a stored token exists, and then starts the agent ping loop and
 * an update check. Most server-changing actions check _busy before launching, and those that raise
 * it lower it when their coroutine ends. Scan results pass through ScanRouter into
 * handleInventory, which updates the session, the local line lists, the toast and the scan
 * feedback, and may trigger printing.
 */
package com.kk.pda.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.kk.pda.BuildConfig
import com.kk.pda.CrashReporter
import com.kk.pda.data.ApiClient
import com.kk.pda.data.ApiException
import com.kk.pda.data.AppUpdateChecker
import com.kk.pda.data.AuthApi
import com.kk.pda.data.AuthStore
import com.kk.pda.data.CustomersApi
import com.kk.pda.data.InventoryApi
import com.kk.pda.data.InventoryMode
import com.kk.pda.data.InventorySession
import com.kk.pda.data.LastModeStore
import com.kk.pda.data.OfflineSale
import com.kk.pda.data.OfflineSaleItem
import com.kk.pda.data.PickProduct
import com.kk.pda.data.PickupApi
import com.kk.pda.data.PickupReceipt
import com.kk.pda.data.RegisterChallengeResp
import com.kk.pda.data.ScanResult
import com.kk.pda.data.ScanSku
import com.kk.pda.data.SetLineQtyResp
import com.kk.pda.data.SiteConfigApi
import com.kk.pda.data.localizeAuthError
import com.kk.pda.print.AgentFailureReason
import com.kk.pda.print.AgentPair
import com.kk.pda.print.AgentPairClient
import com.kk.pda.print.AgentPairStore
import com.kk.pda.print.BluetoothPrinter
import com.kk.pda.print.BluetoothPrinterStore
import com.kk.pda.print.BluetoothReceipt
import com.kk.pda.print.PrintRequest
import com.kk.pda.print.ReceiptBitmap
import com.kk.pda.print.ReceiptEscPos
import com.kk.pda.print.ReceiptHtml
import com.kk.pda.print.ReceiptOutputMode
import com.kk.pda.print.ReceiptOutputModeStore
import com.kk.pda.print.ReceiptPaper
import com.kk.pda.print.ReceiptRoute
import com.kk.pda.print.ReceiptRouteStore
import com.kk.pda.print.ReceiptTextLayout
import com.kk.pda.print.ReceiptTextLayoutStore
import com.kk.pda.print.agentFailureHint
import com.kk.pda.scan.ScanCodes
import com.kk.pda.scan.ScanFeedback
import com.kk.pda.scan.ScanFeedbackSettings
import com.kk.pda.scan.ScanFeedbackStore
import com.kk.pda.scan.ScanRouteResult
import com.kk.pda.scan.ScanRouter
import com.kk.pda.scan.ShowSkuImageStore
import com.kk.pda.scan.SoundLevel
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * All stores, clients and feedback helpers receive the application context taken from app, not an
 * activity context.
 */
class PdaViewModel(app: Application) : AndroidViewModel(app) {

    // 请求鉴权：token 与 device_id 取自 AuthStore。
    internal val ctx: Context = app.applicationContext
    /**
     * The two lambdas read AuthStore each time ApiClient invokes them, so a token saved after
     * login is picked up without rebuilding the client. Every API wrapper below shares this one
     * instance.
     */
    private val api = ApiClient(
        getAuth = { AuthStore.loadToken(ctx) },
        getDeviceId = { AuthStore.deviceId(ctx) },
    )
    // 库存接口。
    internal val inventoryApi = InventoryApi(api)
    // 客户接口。
    val customersApi = CustomersApi(api)
    // 挑货接口。
    private val pickupApi = PickupApi(api)
    // 站点配置接口。
    private val siteConfigApi = SiteConfigApi(api)
    // 账号接口。
    internal val authApi = AuthApi(api)
    // 扫码路由：按条码分派到库存或挑货接口。
    private val scanRouter = ScanRouter(inventoryApi, pickupApi)
    // 收银小票打印 agent 配对客户端。
    internal val agentClient = AgentPairClient()
    // 扫码反馈。
    private val scanFeedback = ScanFeedback(ctx)

    /**
     * Holds a completed counter sale while its pickup order is still open, so settlePlatformOrder
     * can print both on one slip when the session's visit slip setting is "combined".
     */
    private var heldCounter: OfflineSale? = null
    /**
     * Holds a pickup order receipt, already converted to an OfflineSale, until the counter sale
     * completes, so completeSale can print both together. reset and checkoutVisit clear it.
     */
    private var heldPickup: OfflineSale? = null

    /**
     * boot sets this to true only when a non-blank token is stored. forceLogout and every failed
     * login attempt set it back to false.
     */
    private val _authed = MutableStateFlow(false)
    val authed: StateFlow<Boolean> = _authed.asStateFlow()

    /** 当前盘点会话。 */
    internal val _session = MutableStateFlow(InventorySession())
    val session: StateFlow<InventorySession> = _session.asStateFlow()

    /** 本地展示条目。 */
    internal val _localItems = MutableStateFlow<List<LocalItem>>(emptyList())
    /**
     * Holds three kinds of rows, told apart by lineKind: "order" rows copied from a bound order,
     * and "sale" or "return" rows of the draft counter sale. Order rows without a SKU carry a
     * negative placeholder skuId.
     */
    val localItems: StateFlow<List<LocalItem>> = _localItems.asStateFlow()

    /** 入库区条目。 */
    private val _inboundItems = MutableStateFlow<List<LocalItem>>(emptyList())
    /**
     * Filled only by stock_in scans and kept on the device alone: one row per SKU whose qty grows
     * with each scan. reset, clearInbound and forceLogout empty it.
     */
    val inboundItems: StateFlow<List<LocalItem>> = _inboundItems.asStateFlow()

    private val _logs = MutableStateFlow<List<LogLine>>(emptyList())
    /**
     * Newest entry first. pushLog trims the list to 30 entries.
     */
    val logs: StateFlow<List<LogLine>> = _logs.asStateFlow()

    internal val _busy = MutableStateFlow(false)
    /**
     * Raised by the actions that change the server session or print, and checked by most entry
     * points. A second tap is ignored until the first coroutine's finally block clears it.
     */
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    internal val _toast = MutableStateFlow<ToastState?>(null)
    val toast: StateFlow<ToastState?> = _toast.asStateFlow()
    /**
     * Auto-dismiss job of the current toast. It is replaced on every flashToast, so only the
     * latest toast's timer can clear it.
     */
    private var toastTimer: Job? = null

    // agent 配对状态（null=未配对）。
    internal val _agentPair = MutableStateFlow<AgentPair?>(null)
    val agentPair: StateFlow<AgentPair?> = _agentPair.asStateFlow()

    /** agent 探活结果：null=未探活 / true=在线 / false=离线。 */
    private val _agentOnline = MutableStateFlow<Boolean?>(null)
    val agentOnline: StateFlow<Boolean?> = _agentOnline.asStateFlow()
    /**
     * The single ping loop. startPingLoop cancels any earlier job before starting, so repeated
     * boot calls still leave just one loop running.
     */
    private var pingJob: Job? = null

    /** agent 连接失败原因（null=无异常）。 */
    private val _agentLinkIssue = MutableStateFlow<AgentFailureReason?>(null)
    val agentLinkIssue: StateFlow<AgentFailureReason?> = _agentLinkIssue.asStateFlow()

    /** 小票打印路由。 */
    internal val _receiptRoute = MutableStateFlow(ReceiptRouteStore.load(ctx))
    /**
     * Loaded at construction and again in boot after sign-in. setReceiptRoute persists a new value
     * before publishing it.
     */
    val receiptRoute: StateFlow<ReceiptRoute> = _receiptRoute.asStateFlow()

    /** 小票输出方式（启动时从 ReceiptOutputModeStore 恢复）。 */
    private val _receiptOutputMode = MutableStateFlow(ReceiptOutputModeStore.load(ctx))
    val receiptOutputMode: StateFlow<ReceiptOutputMode> = _receiptOutputMode.asStateFlow()

    /** 与 receiptOutputMode 同一份数据。 */
    val btReceiptMode: StateFlow<ReceiptOutputMode> = _receiptOutputMode.asStateFlow()

    /** 小票文本模板。 */
    private val _receiptTextLayout = MutableStateFlow(ReceiptTextLayoutStore.load(ctx))
    val receiptTextLayout: StateFlow<ReceiptTextLayout> = _receiptTextLayout.asStateFlow()
    // 蓝牙直连打印机（启动恢复上次选定的）
    internal val _btPrinter = MutableStateFlow<BluetoothPrinter?>(BluetoothPrinterStore.load(ctx))
    /**
     * Restored from BluetoothPrinterStore. While it is null, printViaBluetooth and
     * printVisitBluetooth show a warning instead of printing.
     */
    val btPrinter: StateFlow<BluetoothPrinter?> = _btPrinter.asStateFlow()
    private val _btPickerOpen = MutableStateFlow(false)
    val btPickerOpen: StateFlow<Boolean> = _btPickerOpen.asStateFlow()
    private val _btDevices = MutableStateFlow<List<BluetoothPrinter>>(emptyList())
    val btDevices: StateFlow<List<BluetoothPrinter>> = _btDevices.asStateFlow()
    // 扫码反馈设置（持久化）。
    private val _scanFeedback = MutableStateFlow(ScanFeedbackStore.load(ctx))
    val scanFeedbackState: StateFlow<ScanFeedbackSettings> = _scanFeedback.asStateFlow()
    // SKU 图片显示开关（持久化）。
    private val _showSkuImage = MutableStateFlow(ShowSkuImageStore.load(ctx))
    val showSkuImage: StateFlow<Boolean> = _showSkuImage.asStateFlow()
    private val _qty = MutableStateFlow("1")
    /**
     * setQty keeps this to at most four digits, so the parsed quantity ranges from 0 to 9999 and
     * callers clamp it to at least 1. submit and commitPick reset it to "1".
     */
    val qty: StateFlow<String> = _qty.asStateFlow()
    private val _pickOpen = MutableStateFlow(false)
    /**
     * Whether the manual pick-search sheet is open. openPick also hides the offer prompt.
     */
    val pickOpen: StateFlow<Boolean> = _pickOpen.asStateFlow()

    /** 是否弹出去挑货确认。 */
    private val _offerPick = MutableStateFlow(false)
    val offerPick: StateFlow<Boolean> = _offerPick.asStateFlow()

    // 挑货客户选择器是否打开。
    private val _customerPickerOpen = MutableStateFlow(false)
    val customerPickerOpen: StateFlow<Boolean> = _customerPickerOpen.asStateFlow()

    // 扫码改数量 sheet（null=关闭）。
    internal val _qtyEdit = MutableStateFlow<QtyEditState?>(null)
    val qtyEdit: StateFlow<QtyEditState?> = _qtyEdit.asStateFlow()

    // 售出小票预览（null=无预览）。
    private val _previewSale = MutableStateFlow<OfflineSale?>(null)
    val previewSale: StateFlow<OfflineSale?> = _previewSale.asStateFlow()

    // 登录页平台 logo。
    private val _platformLogoUrl = MutableStateFlow("https://cdn.example/platform/logo.png")
    /**
     * Starts from a built-in default and is replaced by the resolved platform_logo from site
     * config in loadLoginBranding and boot. The graphic receipt HTML also embeds it.
     */
    val platformLogoUrl: StateFlow<String> = _platformLogoUrl.asStateFlow()
    /** 店铺头像。 */
    private val _shopAvatarUrl = MutableStateFlow("")
    /**
     * Filled from me() in boot. saleForReceipt copies it into sales that arrive without their own
     * shop_avatar.
     */
    val shopAvatarUrl: StateFlow<String> = _shopAvatarUrl.asStateFlow()
    /** 当前登录身份标签。 */
    private val _meLabel = MutableStateFlow("")
    /**
     * Built in boot from the me() response. When me() fails for a reason other than auth, it comes
     * from the stored token's payload username instead.
     */
    val meLabel: StateFlow<String> = _meLabel.asStateFlow()

    // 登录页横幅文字。
    private val _loginBannerText = MutableStateFlow("")
    val loginBannerText: StateFlow<String> = _loginBannerText.asStateFlow()
    /** 登录页联系方式标签。 */
    private val _loginContactLabel = MutableStateFlow("")
    val loginContactLabel: StateFlow<String> = _loginContactLabel.asStateFlow()
    /** 登录页联系方式卡片原文。 */
    private val _loginContactCard = MutableStateFlow("")
    val loginContactCard: StateFlow<String> = _loginContactCard.asStateFlow()

    /** 扫码全屏色覆盖（null=无）。 */
    private val _flashOverlay = MutableStateFlow<ToastTone?>(null)
    val flashOverlay: StateFlow<ToastTone?> = _flashOverlay.asStateFlow()
    /**
     * Job that clears the flash overlay after 140 ms. Each new flash cancels and replaces it.
     */
    private var flashTimer: Job? = null

    // 可用更新（null=无）。
    internal val _updateAvailable = MutableStateFlow<AppUpdateChecker.PdaAppMeta?>(null)
    val updateAvailable: StateFlow<AppUpdateChecker.PdaAppMeta?> = _updateAvailable.asStateFlow()
    /** 手动检查更新进行中。 */
    internal val _updateChecking = MutableStateFlow(false)
    val updateChecking: StateFlow<Boolean> = _updateChecking.asStateFlow()
    /** true=当前已是最新。 */
    internal val _updateLatestHint = MutableStateFlow(false)
    val updateLatestHint: StateFlow<Boolean> = _updateLatestHint.asStateFlow()
    internal val _updateDownloading = MutableStateFlow(false)
    val updateDownloading: StateFlow<Boolean> = _updateDownloading.asStateFlow()
    internal val _updateProgress = MutableStateFlow(0)
    val updateProgress: StateFlow<Int> = _updateProgress.asStateFlow()
    /**
     * Job of the running update check. checkForUpdate cancels it before starting another.
     */
    private var updateJob: Job? = null

    init {
        // Branding is fetched before the token check, so the login page gets its banner and logo
        // even when nobody is signed in.
        loadLoginBranding()
        boot()
    }

  /**
   * Site-config failures are swallowed. A failed fetch leaves every field at its current value. A
   * failure while assigning stops at that field, and the fields before it keep their new values.
   */
  fun loadLoginBranding() {
    viewModelScope.launch {
      val cfg = runCatching { siteConfigApi.fetch() }.getOrNull() ?: return@launch
      runCatching {
        _loginBannerText.value = cfg["banner_text"]?.trim().orEmpty()
        _platformLogoUrl.value = siteConfigApi.resolvePlatformLogo(cfg["platform_logo"])
        _loginContactLabel.value = cfg["pda_login_contact_label"]?.trim().orEmpty()
        _loginContactCard.value = cfg["pda_login_contact_card"]?.trim().orEmpty()
      }
    }
  }

  /**
   * Entry point after construction and after every successful login. Without a usable token it
   * only marks the user signed out. Otherwise it reloads persisted print settings, fetches
   * branding and the account, restores the session, then starts pinging and checks for updates.
   */
  fun boot() {
    val token = AuthStore.loadToken(ctx)
    // A null or whitespace-only token counts as signed out. Nothing else is loaded and no loop is
    // started.
    if (token.isNullOrBlank()) {
      _authed.value = false
      return
    }
    _authed.value = true
    // Re-read here so that each boot, including the one that follows login, starts from the
    // persisted values.
    _agentPair.value = AgentPairStore.load(ctx)
    _receiptRoute.value = ReceiptRouteStore.load(ctx)
    _receiptOutputMode.value = ReceiptOutputModeStore.load(ctx)
    _receiptTextLayout.value = ReceiptTextLayoutStore.load(ctx)
    _btPrinter.value = BluetoothPrinterStore.load(ctx)
    // Fallback text passed to localizeAuthError when an auth failure carries no message.
    val unauthorizedDefault = "登录已失效"
    viewModelScope.launch {
      // Unlike loadLoginBranding, a blank banner_text here keeps the banner already shown instead
      // of clearing it.
      runCatching {
        val cfg = siteConfigApi.fetch()
        _platformLogoUrl.value = siteConfigApi.resolvePlatformLogo(cfg["platform_logo"])
        _loginBannerText.value = cfg["banner_text"].orEmpty().trim().ifEmpty { _loginBannerText.value }
      }
      // An auth failure from me() logs out and ends this coroutine. Any other failure builds the
      // label from the stored token's payload and leaves me null.
      val me =
        try {
          authApi.me()
        } catch (error: Throwable) {
          if (isAuthFailure(error)) {
            forceLogout(localizeAuthError(error.message ?: unauthorizedDefault))
            return@launch
          }
          // A missing token is passed as an empty string. A null payload or username leaves the
          // label empty.
          val payload = AuthStore.decodePayload(AuthStore.loadToken(ctx) ?: "")
          _meLabel.value = payload?.username?.let { "@$it" } ?: ""
          null
        }
      // When me is null, the avatar and label keep whatever the catch block set.
      if (me != null) {
        val company = me.company_name.orEmpty().trim()
        val username = me.username.orEmpty().trim()
        val staffLabel = (me.staff_display_name ?: me.staff_login_name ?: "").trim()
        _shopAvatarUrl.value = me.shop_avatar.orEmpty().trim()
        // Prefer the staff name, combined with company or @username when available.
        _meLabel.value =
          when {
            // Example: company "Store" with staff "clerk" gives "Store · clerk"; with no company
            // but username "u1" it gives "@u1 · clerk". Without a staff name, company and username
            // are joined only when they differ.
            staffLabel.isNotEmpty() && company.isNotEmpty() -> "$company · $staffLabel"
            staffLabel.isNotEmpty() && username.isNotEmpty() -> "@$username · $staffLabel"
            staffLabel.isNotEmpty() -> staffLabel
            company.isNotEmpty() && username.isNotEmpty() && company != username -> "$company · @$username"
            company.isNotEmpty() -> company
            username.isNotEmpty() -> "@$username"
            else -> ""
          }
      }
      // Session restore runs even when me() failed for a non-auth reason. An auth failure from
      // either call logs out, and other failures are dropped.
      runCatching {
        refreshSession()
        restoreLastMode()
      }.onFailure { error ->
        if (isAuthFailure(error)) {
          forceLogout(localizeAuthError(error.message ?: unauthorizedDefault))
        }
      }
    }
    // Started only for signed-in users. When no pair is set it reports a null online status
    // instead of pinging.
    startPingLoop()
    // Automatic check: because manual is false, failures and the "already latest" result stay
    // silent.
    checkForUpdate(manual = false)
  }

  // Only restores the stored mode while no inventory mode is active; errors are ignored.
  private suspend fun restoreLastMode() {
    // Compares the session mode string with "idle", so any active mode the server reports is left
    // untouched.
    if (_session.value.mode != "idle") return
    val mode = LastModeStore.loadOrDefault(ctx)
    runCatching {
      inventoryApi.setMode(mode)
      refreshSession()
    }
  }

  /**
   * An ApiException with status 401 or 403 counts as an auth failure. So does any throwable whose
   * lowercased message contains one of the listed phrases, which means plain exceptions carrying
   * those texts also log the user out.
   */
  private fun isAuthFailure(error: Throwable): Boolean {
    val apiUnauthorized = (error as? ApiException)?.let { it.status == 401 || it.status == 403 } == true
    val msg = error.message.orEmpty().lowercase()
    return apiUnauthorized ||
      msg.contains("not authenticated") ||
      msg.contains("未登录") ||
      msg.contains("无效token") ||
      msg.contains("登录已失效")
  }

    /**
     * 登录失效时统一处理：清掉本地 token + 翻回登录页 + 重置会话数据；
     * hint 非空时弹出错误提示。
     */
    private fun forceLogout(hint: String?) {
        // Clears the token, the session and both item lists, but leaves the agent pairing and the
        // ping loop in place. logout deletes the pairing itself before calling this.
        AuthStore.clearToken(ctx)
        _authed.value = false
        _session.value = InventorySession()
        _localItems.value = emptyList()
        _inboundItems.value = emptyList()
        _meLabel.value = ""
        _shopAvatarUrl.value = ""
        // A null or blank hint logs out without a toast, which is how user-initiated logout stays
        // quiet.
        if (!hint.isNullOrBlank()) flashToast(ToastTone.ERROR, hint)
    }

    /**
     * The first ping happens immediately, then one every 15 seconds. _agentPair is read at the top
     * of each round, so pairing or unpairing takes effect on the next round.
     */
    private fun startPingLoop() {
        pingJob?.cancel()
        pingJob = viewModelScope.launch {
            while (true) {
                try {
                    val p = _agentPair.value
                    if (p != null) {
                        val pr = agentClient.ping(p)
                        _agentOnline.value = pr.ok
                        _agentLinkIssue.value = if (pr.ok) null else pr.reason
                    } else {
                        _agentOnline.value = null
                        _agentLinkIssue.value = null
                    }
                } catch (e: CancellationException) {
                    // On the JVM, the coroutine CancellationException is an alias of this class,
                    // so cancelling pingJob is rethrown here and ends the loop instead of being
                    // reported as offline.
                    throw e
                } catch (_: Throwable) {
                    // Any other error from ping counts as the agent being offline.
                    _agentOnline.value = false
                    _agentLinkIssue.value = AgentFailureReason.OFFLINE
                }
                delay(15_000)
            }
        }
    }

    /**
     * Keeps only digit characters and at most the first four of them: "a12b345" becomes "1234",
     * and input without digits stores an empty string.
     */
    fun setQty(v: String) {
        val digits = v.filter { it.isDigit() }.take(4)
        _qty.value = digits
    }

    fun setCustomerPickerOpen(open: Boolean) {
        _customerPickerOpen.value = open
    }

    /**
     * Opening the pick sheet dismisses the prompt that submit raises after an unrecognized SKU
     * scan.
     */
    fun openPick() {
        _offerPick.value = false
        _pickOpen.value = true
    }

    fun closePick() {
        _pickOpen.value = false
    }

    /** 出货搜索。 */
    @Throws(UnsupportedEncodingException::class)
    suspend fun searchPick(q: String): List<PickProduct> = inventoryApi.searchPick(q)

    /** 选中商品 → 按当前 qty 出货。 */
    fun commitPick(skuId: Long) {
        // Ignored while another action holds _busy, so a double tap does not post two picks.
        if (_busy.value) return
        val q = _qty.value
        // Example: "" and "0" both become 1, and "9999" stays 9999. Values above 9999 are clamped
        // down to it.
        val qtyV = max(1, min(9999, q.toIntOrNull() ?: 1))
        _busy.value = true
        // The quantity resets to "1" before the request is sent, so it is back to one even when
        // the pick fails.
        _qty.value = "1"
        viewModelScope.launch {
            try {
                val r = inventoryApi.pick(skuId, qtyV)
                // handleInventory applies the returned session and lines and plays success
                // feedback. The sheet and the offer prompt close only if it completes without
                // throwing.
                handleInventory(r, qtyV)
                _pickOpen.value = false
                _offerPick.value = false
            } catch (e: Throwable) {
                // Auth failures log out. Any other failure shows a localized error toast, with a
                // fallback text when there is no message.
                if (isAuthFailure(e)) forceLogout(localizeAuthError(e.message ?: "登录已失效"))
                else flashToast(ToastTone.ERROR, localizeAuthError(e.message ?: "入账失败"))
                feedback(false)
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * The timestamp is the device clock formatted as HH:mm:ss. The new entry goes first and the
     * list is cut to 30, so the oldest line drops off.
     */
    internal fun pushLog(ok: Boolean, text: String) {
        val t = SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(Date())
        _logs.value = (listOf(LogLine(t, ok, text)) + _logs.value).take(30)
    }

    /**
     * An explicit override wins. Otherwise success shows for 2600 ms, warnings for 7000 ms and
     * errors for 8000 ms.
     */
    private fun toastDurationMs(tone: ToastTone, override: Long?): Long =
        override ?: when (tone) {
            ToastTone.SUCCESS -> 2600L
            ToastTone.WARN -> 7000L
            ToastTone.ERROR -> 8000L
        }

    /**
     * Cancelling the previous timer stops an earlier toast's timer from removing this one early.
     */
    internal fun flashToast(tone: ToastTone, text: String, ms: Long? = null) {
        _toast.value = ToastState(tone, text)
        toastTimer?.cancel()
        // 成功 2.6 秒、警告 7 秒、错误 8 秒后自动消失（可由 ms 覆盖）。
        val dur = toastDurationMs(tone, ms)
        toastTimer = viewModelScope.launch {
            delay(dur)
            // Clears the toast only if it still has this tone and text, leaving any toast posted
            // in the meantime in place.
            if (_toast.value?.tone == tone && _toast.value?.text == text) _toast.value = null
        }
    }

    /**
     * Warning toast. ms overrides the 7000 ms default.
     */
    internal fun flashWarn(text: String, ms: Long? = null) = flashToast(ToastTone.WARN, text, ms)

    /**
     * Also cancels the timer, so it cannot fire against a later toast.
     */
    fun dismissToast() {
        toastTimer?.cancel()
        _toast.value = null
    }

    /** 公开的警告提示（供 UI 层调用）。 */
    fun warn(text: String) = flashWarn(text)

    /**
     * Does nothing when the flash setting is off. Otherwise it tints the screen for 140 ms, and a
     * new flash restarts that 140 ms.
     */
    private fun triggerFlash(tone: ToastTone) {
        if (!_scanFeedback.value.flash) return
        _flashOverlay.value = tone
        flashTimer?.cancel()
        flashTimer = viewModelScope.launch { delay(140); _flashOverlay.value = null }
    }

    /**
     * Sound and vibration run in their own coroutine with errors dropped, so a feedback failure
     * does not reach the caller. The flash is set synchronously.
     */
    private fun feedback(success: Boolean) {
        viewModelScope.launch {
            runCatching { scanFeedback.play(success, _scanFeedback.value) }
        }
        triggerFlash(if (success) ToastTone.SUCCESS else ToastTone.ERROR)
    }

    /**
     * Checks _busy but does not raise it. The mode is saved to LastModeStore only after the server
     * accepted it and the session and draft items reloaded, so restoreLastMode replays only modes
     * that were applied successfully.
     */
    fun switchMode(m: InventoryMode) {
        if (_busy.value) return
        viewModelScope.launch {
            runCatching {
                inventoryApi.setMode(m)
                val s = refreshSession()
                loadDraftItems(s.offline_sale_id)
                LastModeStore.save(ctx, m)
                pushLog(true, "已切换到 ${modeLabel(m)}")
            }.onFailure { e ->
                pushLog(false, e.message ?: "切换模式失败")
            }
        }
    }

    /**
     * onFinished receives false at once when busy. Otherwise it receives true or false after the
     * server reset and session refresh finish.
     */
    fun reset(onFinished: ((Boolean) -> Unit)? = null) {
        if (_busy.value) {
            onFinished?.invoke(false)
            return
        }

        viewModelScope.launch {
            runCatching {
                inventoryApi.reset()
                refreshSession()
                // Local lists and held sales are cleared only after the server reset succeeds, so
                // a failed reset leaves the screen as it was.
                _localItems.value = emptyList()
                _inboundItems.value = emptyList()
                heldPickup = null
                heldCounter = null
                pushLog(true, "已重置本单")
                flashToast(ToastTone.SUCCESS, "已清掉界面上的客户和货")
                onFinished?.invoke(true)
            }.onFailure { e ->
                val s = e.message ?: "重置失败"
                pushLog(false, s)
                flashToast(ToastTone.ERROR, s)
                onFinished?.invoke(false)
            }
        }
    }

    fun submit(raw: String) {
        // Scanner input is normalized and trimmed. An empty code or a busy state drops the scan
        // without touching the quantity.
        val code = ScanCodes.normalizeScanRaw(raw).trim()
        if (code.isEmpty() || _busy.value) return
        // Non-numeric text becomes 1 and values are clamped to 1..9999, so "0" sends 1.
        val qty = _qty.value.toIntOrNull()?.coerceIn(1, 9999) ?: 1
        _busy.value = true
        // 兜底：不论成功/失败，提交后始终恢复为 1 件。
        _qty.value = "1"
        // Hides any earlier unrecognized-SKU prompt. It is raised again below only if this scan
        // fails the same way.
        _offerPick.value = false
        viewModelScope.launch {
            try {
                // Covers router errors as well as failures inside handleInventory and the pairing
                // and pickup branches. All of them end in the onFailure handling below.
                runCatching {
                    // The session's packaging_scan_code is passed to the router, and the result
                    // type decides which branch runs. Router results not listed fall through with
                    // no toast or feedback.
                    when (val rr = scanRouter.route(code, qty, _session.value.packaging_scan_code)) {
                        is ScanRouteResult.Inventory -> handleInventory(rr.result, qty)
                        is ScanRouteResult.Pair -> {
                            // A pairing scan is saved and published before it is tested, so an
                            // unreachable agent stays paired and the ping loop keeps retrying it.
                            if (rr.ok && rr.pair != null) {
                                val p = AgentPair(rr.pair.host, rr.pair.port, rr.pair.token)
                                AgentPairStore.save(ctx, p)
                                _agentPair.value = p
                                // Pings immediately so the result shows now instead of at the next
                                // 15-second round.
                                val pingResult = agentClient.ping(p)
                                _agentOnline.value = pingResult.ok
                                _agentLinkIssue.value = if (pingResult.ok) null else pingResult.reason
                                if (pingResult.ok) {
                                    flashToast(ToastTone.SUCCESS, "已配对搭档 ${p.host}:${p.port}")
                                    feedback(true)
                                } else {
                                    // This warning lasts 6 seconds instead of the 7-second
                                    // default.
                                    flashWarn(
                                        "配对已保存，但连不上：${agentFailureHint(pingResult.reason, p)}",
                                        6_000L
                                    )
                                    feedback(false)
                                }
                            } else {
                                flashToast(ToastTone.ERROR, rr.message)
                                feedback(false)
                            }
                        }
                        is ScanRouteResult.Pickup -> {
                            if (rr.ok) {
                                flashToast(ToastTone.SUCCESS, rr.message)
                                feedback(true)
                                // A pickup scan prints its receipt only when the server asks for
                                // auto-print and returns an order id.
                                if (rr.autoPrintReceipt && rr.orderId != null) {
                                    printPickupReceipt(rr.orderId, rr.orderNo)
                                }
                            } else {
                                flashToast(ToastTone.ERROR, rr.message)
                                feedback(false)
                            }
                        }
                        else -> {}
                    }
                }.onFailure { e ->
                    if (isAuthFailure(e)) {
                        forceLogout(localizeAuthError(e.message ?: "登录已失效"))
                    } else {
                        val s = localizeAuthError(e.message ?: "$code 失败")
                        // When the localized message matches an unknown-SKU phrase, the pick
                        // prompt is offered so the user can search for the product manually.
                        if (isUnrecognizedSkuScan(s)) _offerPick.value = true
                        flashToast(ToastTone.ERROR, s)
                    }
                    feedback(false)
                }
            } finally {
                // This finally wraps the whole runCatching, so _busy is cleared on every path out
                // of the coroutine.
                _busy.value = false
            }
        }
    }

    /**
     * Applies one inventory scan result in this order: replace the session, rebuild order rows on
     * bind_order, accumulate stock_in rows, and overwrite or remove the sale or return row. Then
     * it shows the toast, plays feedback, reloads the draft and may auto-print.
     */
    private suspend fun handleInventory(result: ScanResult, scanQty: Int) {
        result.session?.let { _session.value = it }
        // bind_order replaces the whole local list with the order's lines. Sale and return rows
        // come back only through the later loadDraftItems call, when the session carries a draft
        // id.
        if (result.action == "bind_order" && !result.order_lines.isNullOrEmpty()) {
            // 无 sku 的订单行用负的 order_item_id（或行号）占位
            _localItems.value = result.order_lines.mapIndexed { i, line ->
                LocalItem(
                    skuId = line.sku_id ?: -(line.order_item_id ?: (i + 1).toLong()),
                    lineKind = "order",
                    name = line.product_name ?: "行${i + 1}",
                    color = line.color,
                    size = line.size,
                    qty = (line.qty ?: 0).coerceAtLeast(0),
                    unitPrice = line.unit_price,
                    subtotal = line.subtotal,
                    imageUrl = line.image_url ?: line.sku_image_url ?: line.main_image_url
                )
            }
        }
        val sku = result.sku
        val lineQty = result.line_qty
        var inboundLineQty: Int? = null
        // stock_in is counted on the device: the server's line_qty is ignored and the scanned
        // quantity is added to that SKU's row.
        if (result.action == "stock_in" && sku != null) {
            // 入库：同 SKU 累加数量
            val addQty = maxOf(1, scanQty)
            val name = sku.product_name ?: sku.product_code ?: "SKU#${sku.sku_id}"
            val imageUrl = sku.image_url ?: sku.sku_image_url ?: sku.main_image_url
            _inboundItems.update { current ->
                val idx = current.indexOfFirst { item -> item.skuId == sku.sku_id }
                // An existing row keeps its first image and art number, and only fills them in
                // when they were null.
                if (idx >= 0) {
                    current.toMutableList().also { list ->
                        val old = list[idx]
                        list[idx] = old.copy(
                            qty = old.qty + addQty,
                            imageUrl = old.imageUrl ?: imageUrl,
                            artNo = old.artNo ?: sku.art_no
                        )
                    }
                } else {
                    current + LocalItem(
                        skuId = sku.sku_id,
                        lineKind = "in",
                        name = name,
                        color = sku.color,
                        size = sku.size,
                        qty = addQty,
                        imageUrl = imageUrl,
                        artNo = sku.art_no
                    )
                }
            }
            // Read back after the update so the toast can show the row total (6 in the example
            // above).
            inboundLineQty = _inboundItems.value.firstOrNull { it.skuId == sku.sku_id }?.qty
        }
        // 出库 lineKind="sale"; 退货 lineKind="return"（line_kind 为 return 或 action 为 offline_sale_return_line）。
        // lineQty > 0 时以后端数量覆盖该行，否则移除该行。
        if (sku != null && lineQty != null && result.action != "stock_in") {
            // Return rows and sale rows of the same SKU are kept as separate entries.
            val kind = if (result.line_kind == "return" || result.action == "offline_sale_return_line") "return" else "sale"
            val name = sku.product_name ?: sku.product_code ?: "SKU#${sku.sku_id}"
            // The server's line_qty replaces the row quantity instead of adding to it. A line_qty
            // of 4 sets the row to 4, and a value of 0 or less removes that SKU's row of this
            // kind.
            _localItems.update { current ->
                if (lineQty > 0) {
                    val idx = current.indexOfFirst { it.skuId == sku.sku_id && it.lineKind == kind }
                    if (idx >= 0) {
                        current.toMutableList().also { list ->
                            val old = list[idx]
                            val imageUrl = old.imageUrl ?: sku.image_url ?: sku.sku_image_url ?: sku.main_image_url
                            list[idx] = old.copy(qty = lineQty, imageUrl = imageUrl)
                        }
                    } else {
                        val imageUrl = sku.image_url ?: sku.sku_image_url ?: sku.main_image_url
                        current + LocalItem(sku.sku_id, kind, name, sku.color, sku.size, lineQty, imageUrl = imageUrl)
                    }
                } else {
                    current.filterNot { it.skuId == sku.sku_id && it.lineKind == kind }
                }
            }
        }
        // inboundLineQty stays null for every action except stock_in, which leaves the row total
        // out of the toast.
        flashToast(ToastTone.SUCCESS, formatInventoryScanToast(result, scanQty, inboundLineQty))
        feedback(true)
        // 有内购草稿单时重新拉取草稿明细
        result.session?.offline_sale_id?.let { saleId ->
            loadDraftItems(saleId)
        }

        // bind_order results do not auto-print here. Other actions print when auto_print_receipt
        // is true and an order id is present.
        val orderId = result.order_id
        if (result.action != "bind_order" && result.auto_print_receipt == true && orderId != null) {
            printPickupReceipt(orderId, result.order_no)
        }
    }

    /**
     * Fetches the pickup receipt, converts it and prints through the current route. Any failure is
     * only written to the log, so the scan that triggered it still counts as successful.
     */
    private suspend fun printPickupReceipt(orderId: Long, orderNo: String?) = try {
        val receipt = pickupApi.receipt(orderId)
        val bill = pickupReceiptToSale(receipt)
        // The slip label prefers the short code over the order number.
        val slip = "取货小票 ${receipt.short_code ?: receipt.order_no} · ${receipt.settlement_label}"
        printReceipt(saleForReceipt(bill), "取货小票 ${orderNo ?: receipt.order_no}", slip)
    } catch (e: Throwable) {
        pushLog(false, "取货小票失败：${e.message ?: "异常"}")
    }

    /**
     * Maps a pickup receipt onto the counter-sale model so both kinds print through the same
     * receipt builders. Only ship lines become items: each is numbered by its index and marked as
     * a sale, and a missing unit price becomes 0.0.
     */
    private fun pickupReceiptToSale(receipt: PickupReceipt): OfflineSale {
        return OfflineSale(
            id = receipt.order_id,
            sale_no = receipt.order_no,
            short_code = receipt.short_code,
            display_no = receipt.short_code ?: receipt.order_no,
            scan_code = "KKO:${receipt.order_no}",
            customer_name = receipt.buyer_company,
            status = "completed",
            pay_status = receipt.pay_status,
            total_amount = receipt.total_amount,
            ship_total = receipt.amount_summary.ship_total,
            return_total = receipt.amount_summary.return_total,
            return_qty = receipt.amount_summary.return_qty,
            packaging_fee = receipt.amount_summary.packaging_fee,
            open_credit = receipt.open_credit,
            shop_name = receipt.merchant.company_name,
            shop_username = receipt.merchant.username,
            receipt_settings = receipt.receipt_settings,
            items = receipt.ship_lines.mapIndexed { index, line ->
                OfflineSaleItem(
                    id = index.toLong(),
                    line_kind = "sale",
                    art_no = line.art_no,
                    product_name = line.product_name,
                    color = line.color,
                    size = line.size,
                    qty = line.qty,
                    unit_price = line.unit_price ?: 0.0,
                    subtotal = line.subtotal
                )
            }
        )
    }

    /**
     * Non-auth errors keep the current session and still return it, so callers get a session even
     * when the request fails. Auth errors are rethrown so the caller can log out.
     */
    private suspend fun refreshSession(): InventorySession {
        val next = try {
            inventoryApi.getSession()
        } catch (e: Throwable) {
            if (isAuthFailure(e)) throw e
            _session.value
        }
        _session.value = next
        // The crash reporter receives the mode after each refresh, including when the old session
        // is kept.
        CrashReporter.updateMode(next.mode)
        return next
    }

    /**
     * Replaces the sale and return rows with the server draft's items, keeping order rows when the
     * session has an order. A null id leaves only those order rows.
     */
    internal suspend fun loadDraftItems(saleId: Long?) {
        val curSession = _session.value
        val hasOrder = curSession.order_id != null
        // Order lines survive a draft reload; POS lines are replaced by the draft's items.
        val preservedOrderItems = if (hasOrder) {
            _localItems.value.filter { it.lineKind == "order" }
        } else {
            emptyList()
        }
        if (saleId == null) {
            _localItems.value = preservedOrderItems
            return
        }
        try {
            val sale = inventoryApi.getSale(saleId)
            // Only a draft replaces the rows. A sale in another status, or a failed fetch, leaves
            // the list unchanged.
            if (sale.status == "draft") {
                val posItems = saleItemsToLocal(sale.items)
                _localItems.value = if (hasOrder) preservedOrderItems + posItems else posItems
            }
        } catch (_: Throwable) {}
    }

    /**
     * Does not raise _busy. A null session from the server ends quietly with no toast.
     */
    fun bindCustomer(customerId: Long?) {
        if (_busy.value) return
        viewModelScope.launch {
            try {
                val session = inventoryApi.bindCustomer(customerId) ?: return@launch
                _session.value = session
                loadDraftItems(session.offline_sale_id)
                // Falls back to the walk-in label when the server flags a walk-in customer, and
                // otherwise to a generic "selected" text.
                val custLabel = session.customer_name ?: if (session.customer_is_walk_in == true) "散客" else "已选客户"
                flashToast(ToastTone.SUCCESS, "已选 $custLabel")
                pushLog(true, "已选 $custLabel")
            } catch (e: Throwable) {
                flashToast(ToastTone.ERROR, e.message ?: "选客失败")
                pushLog(false, e.message ?: "选客失败")
            }
        }
    }

    /**
     * Opens the quantity sheet with a copy of the row. Edits go back through confirmQtyEdit.
     */
    fun openQtyEdit(item: LocalItem) {
        _qtyEdit.value = QtyEditState(
            skuId = item.skuId,
            lineKind = item.lineKind,
            name = item.name,
            color = item.color,
            size = item.size,
            qty = item.qty,
        )
    }

    /**
     * Packaging uses the same sheet, with skuId 0 and lineKind "packaging". The name falls back to
     * the default label when the session's label is blank.
     */
    fun openPackagingQtyEdit() {
        val session = _session.value
        val name = session.packaging_fee_label?.trim().orEmpty().ifEmpty { "包装扣费" }
        _qtyEdit.value = QtyEditState(
            skuId = 0L,
            lineKind = "packaging",
            name = name,
            color = null,
            size = null,
            qty = session.packaging_qty ?: 0,
        )
    }

    /**
     * Sends the fixed packaging code through the normal scan path, so it gets the same busy guard,
     * quantity handling and feedback as a scan.
     */
    fun addPackaging() {
        submit(ScanCodes.PACKAGING)
    }

    fun closeQtyEdit() {
        _qtyEdit.value = null
    }

    /**
     * Sends a new quantity for the row open in the sheet. A quantity of 0 deletes the row and
     * closes the sheet; any other value keeps the sheet open at the new quantity.
     */
    fun confirmQtyEdit(nextQty: Int) {
        val edit = _qtyEdit.value ?: return
        // Example: -2 becomes 0, which deletes the row, and 12000 becomes 9999.
        val clamped = nextQty.coerceIn(0, 9999)
        if (_busy.value) return
        // Packaging edits go through setPackagingQty, so they never need a draft sale and
        // this id is never sent for them.
        val draftSaleId = if (edit.lineKind == "packaging") {
            0L
        } else {
            // A sale or return row cannot be changed without a draft sale id. In that case an
            // error toast is shown and nothing is sent.
            _session.value.offline_sale_id ?: run {
                flashToast(ToastTone.ERROR, "无草稿单，无法改件数")
                return
            }
        }
        _busy.value = true
        viewModelScope.launch {
            try {
                val result = if (edit.lineKind == "packaging") {
                    inventoryApi.setPackagingQty(clamped)
                } else {
                    inventoryApi.setLineQty(draftSaleId, edit.skuId, clamped, edit.lineKind)
                }
                // The session and rows are updated from the server reply before the sheet changes,
                // so the list shows what the server accepted.
                applyAfterLine(result)
                if (clamped == 0) closeQtyEdit() else _qtyEdit.value = edit.copy(qty = clamped)
                if (edit.lineKind == "packaging") {
                    if (clamped == 0) {
                        flashToast(ToastTone.SUCCESS, "已清除${edit.name}")
                        pushLog(true, "已清除${edit.name}")
                    } else {
                        flashToast(ToastTone.SUCCESS, "${edit.name} × $clamped")
                        pushLog(true, "${edit.name} × $clamped")
                    }
                } else {
                    if (clamped == 0) {
                        // Deleting an order row shows a warning toast and a failed log mark.
                        // Deleting a sale or return row shows an error toast but a successful log
                        // mark.
                        flashToast(if (edit.lineKind == "order") ToastTone.WARN else ToastTone.ERROR, "已删除")
                        pushLog(edit.lineKind != "order", "已删除 ${edit.name}")
                    } else {
                        flashToast(ToastTone.SUCCESS, "${edit.name} × $clamped")
                        pushLog(true, "${edit.name} × $clamped")
                    }
                }
            } catch (e: Throwable) {
                flashToast(ToastTone.ERROR, e.message ?: "改件数失败")
                pushLog(false, e.message ?: "改件数失败")
            } finally {
                _busy.value = false
            }
        }
    }

    /** 改件数后：换上返回的 session；有草稿单明细时替换手动行（保留订单行），否则重拉草稿。 */
    private suspend fun applyAfterLine(resp: SetLineQtyResp) {
        // A reply session replaces the current one before the rows are rebuilt, so the order check
        // below uses the new order_id.
        resp.session?.let { _session.value = it }
        // When the reply has no sale, the draft is fetched again using the possibly updated
        // session id.
        val sale = resp.sale ?: return loadDraftItems(_session.value.offline_sale_id)
        val keptOrder = if (_session.value.order_id != null) _localItems.value.filter { it.lineKind == "order" } else emptyList()
        _localItems.value = keptOrder + saleItemsToLocal(sale.items)
    }

    /**
     * The sale's own avatar wins. The cached shop avatar fills in only when the sale has none and
     * the cache is not blank.
     */
    private fun saleForReceipt(sale: OfflineSale): OfflineSale {
        if (!sale.shop_avatar.isNullOrBlank()) return sale
        val cached = _shopAvatarUrl.value.trim()
        return if (cached.isNotEmpty()) sale.copy(shop_avatar = cached) else sale
    }

    /**
     * No notice when the message was sent or its state is unknown, nor for the
     * offline_customer_no_buyer reason. The self-bound reason gets its own text, and every other
     * skip reason gets the generic one.
     */
    private fun imNoticeFor(sale: OfflineSale): String? {
        if (sale.im_sent == true || sale.im_sent == null) return null
        if (sale.im_skip_reason == "offline_customer_no_buyer") return null
        return when (sale.im_skip_reason) {
            "offline_customer_is_self" -> "客户绑的是本档口自己，未推送账单"
            else -> "账单未发到客户 KK，请手动告知客户"
        }
    }

    /**
     * The log entry is written at once. The warning toast waits 1600 ms and then replaces whatever
     * toast is showing.
     */
    private fun announceImNotice(sale: OfflineSale) {
        val msg = imNoticeFor(sale) ?: return
        pushLog(false, msg)
        viewModelScope.launch {
            try {
                delay(1600)
                flashWarn(msg)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {}
        }
    }

    /**
     * Completes the draft counter sale with the pay value. It then prints a single receipt, or in
     * combined visit mode either joins the sale with a held pickup order or holds it until the
     * order is settled.
     */
    fun completeSale(pay: String) {
        val saleId = _session.value.offline_sale_id ?: return
        // A null status is treated as draft. Any other non-draft status is refused.
        if (_session.value.offline_sale_status != null && _session.value.offline_sale_status != "draft") {
            flashToast(ToastTone.ERROR, "本单已出，请重置开新单")
            return
        }
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            try {
                val done = inventoryApi.complete(saleId, pay)
                // Any pay value other than "paid" and "on_credit" is labeled as unpaid.
                val payLabel = when (pay) { "paid" -> "已付"; "on_credit" -> "记帐"; else -> "未付" }
                val doneMessage = "出单 ${done.getDisplayNo()} · $payLabel · ¥${fmt2(done.total_amount)}"
                flashToast(ToastTone.SUCCESS, doneMessage)
                _previewSale.value = null

                val pick = heldPickup
                val lineOrderId = _session.value.order_id
                val combinedVisit = visitCombined()
                // Cases are checked in order. A held pickup means both halves are done, so they
                // print together. An order still bound on the session means the counter sale waits
                // in heldCounter. Otherwise the sale prints alone.
                when {
                    combinedVisit && pick != null -> {
                        printVisit(pick, saleForReceipt(done))
                        heldPickup = null
                    }
                    combinedVisit && lineOrderId != null -> {
                        heldCounter = saleForReceipt(done)
                        flashToast(ToastTone.SUCCESS, "线下单已出。配货单出单后打一张")
                    }
                    else -> printReceipt(saleForReceipt(done), "销售小票 ${done.getDisplayNo()}", doneMessage)
                }
                announceImNotice(done)

                // After the refresh only order rows remain, since the counter sale's lines now
                // belong to the completed sale.
                refreshSession()
                _localItems.value = _localItems.value.filter { it.lineKind == "order" }
            } catch (t: Throwable) {
                flashToast(ToastTone.ERROR, t.message ?: "出单失败")
            } finally {
                _busy.value = false
            }
        }
    }

    // One visit checkout: pickup order + counter sale, one combined print.
    // A walk-in (no order on session) finishes the counter sale alone.
    fun checkoutVisit(pay: String) {
        // Without a draft counter sale nothing happens. Without a bound order this becomes a plain
        // completeSale.
        val counterId = _session.value.offline_sale_id ?: return
        if (_session.value.order_id == null) {
            completeSale(pay)
            return
        }
        if (_session.value.offline_sale_status != null &&
            _session.value.offline_sale_status != "draft"
        ) {
            flashToast(ToastTone.ERROR, "本单已出，请重置开新单")
            return
        }
        if (_busy.value) return
        // The order side accepts only paid or on credit, so "unpaid" settles the order on credit
        // while the counter sale stays unpaid.
        val orderPay = if (pay == "paid") "paid" else "on_credit"
        _busy.value = true
        viewModelScope.launch {
            try {
                // The counter sale is completed before the order is settled. If the settle call
                // throws, the catch block shows the error and refreshes the session.
                val counterDone = inventoryApi.complete(counterId, pay)
                val resp = inventoryApi.settlePlatformOrder(orderPay)
                val settle = resp.session
                // Uses the settle reply's session when present; otherwise the session is fetched.
                if (settle != null) _session.value = settle else refreshSession()

                heldPickup = null
                heldCounter = null
                _localItems.value = emptyList()
                _previewSale.value = null
                val payLabel = when (pay) {
                    "unpaid" -> "配货单记帐，线下单未付"
                    "paid" -> "两笔现付"
                    else -> "两笔记帐"
                }
                flashToast(ToastTone.SUCCESS, "已打一张 · $payLabel")

                announceImNotice(counterDone)
                // The combined slip prints only when the settle reply carries an order id. That
                // order's receipt is fetched and converted first.
                resp.order_id?.let { oid ->
                    val orderSale = pickupReceiptToSale(pickupApi.receipt(oid))
                    printVisit(saleForReceipt(orderSale), saleForReceipt(counterDone))
                }
                // Refreshed again after printing, so the final session reflects both completed
                // halves.
                refreshSession()
            } catch (t: Throwable) {
                flashToast(ToastTone.ERROR, t.message ?: "出单失败")
                refreshSession()
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Requires a bound order and a pay value of "paid" or "on_credit". Both checks run before the
     * busy check and show an error toast.
     */
    fun settlePlatformOrder(pay: String) {
        if (_session.value.order_id == null) {
            flashToast(ToastTone.ERROR, "请先扫绑单码 KKO"); return
        }
        if (pay != "paid" && pay != "on_credit") {
            flashToast(ToastTone.ERROR, "请选择现付或记帐"); return
        }
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            try {
                val resp = inventoryApi.settlePlatformOrder(pay)
                val s = resp.session
                if (s != null) _session.value = s else refreshSession()
                val payLabel = if (pay == "on_credit") "记帐" else "现付"
                flashToast(ToastTone.SUCCESS, resp.message ?: "已核销 · ${resp.order_no ?: ""} · $payLabel")
                // 订单行是本地影子，核销后从小票区移除
                _localItems.value = _localItems.value.filterNot { it.lineKind == "order" }
                // Read after the reply session was applied, so it reflects the counter draft as
                // the server now reports it.
                val sideTicket = sideTicketOpen()
                val counter = heldCounter
                val orderId = resp.order_id
                // A held counter sale prints with this order at once. A counter draft that still
                // has goods makes this order's receipt wait for completeSale. Otherwise the
                // receipt prints alone when auto-print is requested.
                if (visitCombined() && counter != null && orderId != null) {
                    val r = pickupApi.receipt(orderId)
                    val pickup = saleForReceipt(pickupReceiptToSale(r))
                    printVisit(pickup, counter); heldCounter = null
                } else if (visitCombined() && sideTicket && orderId != null) {
                    // 线下有单在外：先暂存配货单，待线下单出单后合打
                    val r = pickupApi.receipt(orderId)
                    heldPickup = saleForReceipt(pickupReceiptToSale(r))
                    flashToast(ToastTone.SUCCESS, "配货单已出。线下单出单后打一张")
                } else if (resp.auto_print_receipt == true && orderId != null) {
                    printPickupReceipt(orderId, resp.order_no)
                }
            } catch (t: Throwable) { flashToast(ToastTone.ERROR, t.message ?: "出单失败") }
            finally { _busy.value = false }
        }
    }

    /**
     * 预览账单：拉取当前 offline_sale 的完整明细，替换本机线下明细；
     * 有订单时保留订单行一并拼入。
     */
    fun previewBill() {
        // Needs a draft id. The fetched sale drives the preview and replaces the local sale rows,
        // keeping order rows when an order is bound.
        val saleId = _session.value.offline_sale_id ?: return
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            try {
                val sale = inventoryApi.getSale(saleId)
                _previewSale.value = sale
                val orderPart = if (_session.value.order_id != null)
                    _localItems.value.filter { it.lineKind == "order" } else emptyList()
                _localItems.value = orderPart + saleItemsToLocal(sale.items)
            } catch (t: Throwable) {
                flashToast(ToastTone.ERROR, t.message ?: "加载帐单失败")
            } finally { _busy.value = false }
        }
    }

    /** 关闭预览，保留当前明细（不调 refreshSession）。 */
    fun closePreview() {
        _previewSale.value = null
    }

    /** 打印入库明细，0 条不打 */
    fun printInbound() {
        val items = _inboundItems.value
        // An empty list shows a warning and nothing is launched.
        if (items.isEmpty()) { flashWarn("还没有入库明细"); return }
        viewModelScope.launch { printInbound(items) }
    }

    /** 清空入库区明细。 */
    fun clearInbound() {
        _inboundItems.value = emptyList()
    }

    /**
     * 从预览再打一张：用当前预览账单走正常打印链。
     * 和 closePreview 独立——打印后仍停在预览。
     */
    fun printPreview() {
        // Needs an open preview. The avatar fallback is applied before printing, and the preview
        // stays open afterwards.
        val sale = _previewSale.value ?: return
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            try {
                val resolved = saleForReceipt(sale)
                printReceipt(resolved, "预览 ${sale.getDisplayNo()}", "")
            } catch (t: Throwable) {
                flashToast(ToastTone.ERROR, t.message ?: "预览打印失败")
            } finally { _busy.value = false }
        }
    }
    /**
     * Combined visit printing is on only when the session's receipt_visit_slip equals "combined".
     */
    private fun visitCombined(): Boolean = _session.value.receipt_visit_slip == "combined"
    /** 线下有单在外（草稿上有货）——电商出单要不要先打配货单的判据 */
    private fun sideTicketOpen(): Boolean {
        // True only for a counter sale whose status is draft or null and that has at least one
        // item, a packaging quantity or a packaging fee above zero. A sale id with none of the
        // three gives false.
        val s = _session.value
        if (s.offline_sale_id == null) return false
        if (s.offline_sale_status != null && s.offline_sale_status != "draft") return false
        return (s.offlineSaleItemCount ?: 0) > 0 || (s.packaging_qty ?: 0) > 0 ||
            (s.packaging_fee ?: 0.0) > 0.0
    }

    // ---- Visit（取货小票，两笔合打）
    private suspend fun printVisit(order: OfflineSale, counter: OfflineSale) {
        // Routes other than Bluetooth and computer print nothing.
        val saleHint = "取货小票含两笔 · " + order.getDisplayNo()
        when (_receiptRoute.value) {
            ReceiptRoute.BLUETOOTH -> printVisitBluetooth(order, counter, saleHint)
            ReceiptRoute.COMPUTER -> printVisitComputer(order, counter, saleHint)
            else -> {}
        }
    }

    /**
     * Waits a fixed 350 ms before the no-pair warning, and 280 ms after the print call before the
     * result toast.
     */
    private suspend fun printVisitComputer(order: OfflineSale, counter: OfflineSale, hint: String) {
        val pair = _agentPair.value
        if (pair == null) {
            delay(350)
            flashWarn("搭档未接收：" + agentFailureHint(AgentFailureReason.NO_PAIR, null))
            return
        }
        try {
            val paper = ReceiptPaper.load(ctx)
            // Text mode sends the visit as text-layout HTML and graphic mode sends the visual
            // HTML. Either way the agent receives HTML.
            val html = when (_receiptOutputMode.value) {
                ReceiptOutputMode.TEXT -> ReceiptEscPos.buildVisitTextHtml(order, counter, paper)
                ReceiptOutputMode.GRAPHIC -> ReceiptHtml.buildVisit(order, counter, paper)
            }
            val req = PrintRequest(html, "receipt", paper, "取货小票 " + order.getDisplayNo(), token = pair.token)
            val result = agentClient.print(pair, req)
            delay(280)
            if (result.ok) {
                notifyPrintSuccess(hint)
            } else {
                notifyPrintFailure(result.reason, pair)
            }
        } catch (e: Throwable) {
            flashWarn(e.message ?: "合打失败")
        }
    }

    /**
     * Builds ESC/POS bytes directly in text mode, or renders the visit HTML to a bitmap in graphic
     * mode, then sends them within a 20-second limit. Any failure, including the timeout, becomes
     * a warning carrying its message.
     */
    private suspend fun printVisitBluetooth(order: OfflineSale, counter: OfflineSale, hint: String) {
        val printer = _btPrinter.value
        if (printer == null) {
            flashWarn("还没选蓝牙小票机。到设置里点「蓝牙小票机」，选已经配对的那台。")
            return
        }
        try {
            val paper = ReceiptPaper.load(ctx)
            val bytes = when (_receiptOutputMode.value) {
                ReceiptOutputMode.TEXT -> ReceiptEscPos.fromVisit(order, counter, paper)
                ReceiptOutputMode.GRAPHIC -> {
                    val html = ReceiptHtml.buildVisit(order, counter, paper)
                    // 纸宽（毫米）按 96 dpi 换算成像素
                    val wpx = ((if (paper == "thermal76") 76 else 72) / 25.4f * 96f).roundToInt()
                    val layoutWidthPx = ReceiptPaper.layoutWidthPx(paper)
                    val bmp = ReceiptBitmap.render(ctx, html, wpx, layoutWidthPx)
                    ReceiptEscPos.fromBitmap(bmp)
                }
            }
            withTimeout(20_000) {
                // The send runs on the IO dispatcher so the blocking Bluetooth write stays off
                // the caller's thread.
                withContext(Dispatchers.IO) {
                    printVisitBluetooth(printer, bytes)
                }
            }
            // Success shows the same toast as the agent path.
            notifyPrintSuccess(hint)
        } catch (e: Throwable) {
            flashWarn(e.message ?: "合打失败")
        }
    }

    // ---- Receipt（单笔小票）
    private suspend fun printReceipt(sale: OfflineSale, title: String, saleHint: String) {
        // Same routing as printVisit, but for a single sale.
        when (_receiptRoute.value) {
            ReceiptRoute.BLUETOOTH -> printViaBluetooth(sale, saleHint)
            ReceiptRoute.COMPUTER -> printViaComputer(sale, title, saleHint)
            else -> {}
        }
    }

    /**
     * Same flow as printVisitComputer, but for one sale, using the text layout setting and the
     * platform logo. Exceptions are logged as well as shown.
     */
    private suspend fun printViaComputer(sale: OfflineSale, title: String, saleHint: String) {
        val pair = _agentPair.value
        if (pair == null) {
            delay(350)
            flashWarn("搭档未接收：" + agentFailureHint(AgentFailureReason.NO_PAIR, null))
            return
        }
        try {
            val paper = ReceiptPaper.load(ctx)
            val html = when (_receiptOutputMode.value) {
                // Only text mode uses the saved text layout. Graphic mode passes the platform logo
                // instead.
                ReceiptOutputMode.TEXT -> ReceiptEscPos.buildTextHtml(sale, paper, _receiptTextLayout.value)
                ReceiptOutputMode.GRAPHIC -> ReceiptHtml.build(sale, paper, _platformLogoUrl.value)
            }
            val req = PrintRequest(html, "receipt", paper, title, token = pair.token)
            val result = agentClient.print(pair, req)
            delay(280)
            if (result.ok) {
                notifyPrintSuccess(saleHint)
            } else {
                notifyPrintFailure(result.reason, pair)
            }
        } catch (e: Throwable) {
            pushLog(false, "搭档/小票机异常：" + (e.message ?: "异常"))
            flashWarn("搭档或小票机异常：" + (e.message ?: "异常"))
        }
    }

    /**
     * Single-sale Bluetooth print. The optional hint is put in front of the success message.
     */
    private suspend fun printViaBluetooth(sale: OfflineSale, saleHint: String? = null) {
        val pr = _btPrinter.value
        if (pr == null) {
            flashWarn("还没选蓝牙小票机。到设置里点「蓝牙小票机」，选已经配对的那台。")
            return
        }
        runCatching {
            val mode = _receiptOutputMode.value
            // 文本或位图 ESC/POS 字节，统一交给蓝牙小票机出纸
            val bytes = when (mode) {
                ReceiptOutputMode.TEXT -> ReceiptEscPos.fromSale(
                    sale, _receiptTextLayout.value, ReceiptPaper.load(ctx),
                )
                ReceiptOutputMode.GRAPHIC -> {
                    val paper = ReceiptPaper.load(ctx)
                    // The shop code image is fetched on the IO dispatcher because wxacodePng makes
                    // a blocking OkHttp call. A null result leaves the code out of the receipt.
                    val qr = withContext(Dispatchers.IO) { sale.wxacodePng() }
                    // 把小票 HTML 渲染成位图
                    val html = ReceiptHtml.build(sale, paper, _platformLogoUrl.value, qrPng = qr)
                    // 纸宽 mm 按 96dpi 换算成渲染像素
                    val mm = if (paper == "thermal76") 76 else 72
                    // Same millimetre-to-pixel conversion: 72 mm → 272 px and 76 mm → 287 px.
                    val renderPx = Math.round(mm / 25.4f * 96f)
                    val bmp = ReceiptBitmap.render(ctx, html, renderPx, ReceiptPaper.layoutWidthPx(paper))
                    ReceiptEscPos.fromBitmap(bmp)
                }
            }
            // A send that takes longer than 20 seconds throws TimeoutCancellationException, which
            // the handler below turns into a "no response" warning.
            withTimeout(20_000) { printViaBluetooth(pr, bytes) }
            val fmtLabel = if (mode == ReceiptOutputMode.TEXT) "文本" else "图文"
            val msg = if (saleHint.isNullOrBlank()) "蓝牙小票机已出纸（$fmtLabel）" else "$saleHint · 蓝牙小票机已出纸（$fmtLabel）"
            pushLog(true, msg)
            // Shown for 4200 ms instead of the default success duration.
            flashToast(ToastTone.SUCCESS, msg, 4_200)
        }.onFailure { t ->
            when (t) {
                is TimeoutCancellationException -> {
                    pushLog(false, "蓝牙小票机无响应")
                    flashWarn("连不上这台蓝牙小票机。确认它已开机，并已在系统蓝牙里配对。")
                }
                else -> {
                    val detail = t.message ?: "异常"
                    pushLog(false, "蓝牙小票机：$detail")
                    flashWarn("蓝牙小票机没出纸：$detail")
                }
            }
        }
    }

    /** 打印成功：写日志并弹成功提示。 */
    internal fun notifyPrintSuccess(saleHint: String? = null) {
        // The hint is added in front only when it is non-blank. The toast shows for 4200 ms.
        val msg = if (saleHint.isNullOrBlank()) "搭档已接收 · 小票机已出纸" else "$saleHint · 搭档已接收 · 小票机已出纸"
        pushLog(true, msg)
        flashToast(ToastTone.SUCCESS, msg, 4_200)
    }

    /**
     * Reasons meaning the agent never got the job lead with "not received"; the rest say the agent
     * received it but the printer did not print. The link state is then adjusted by reason.
     */
    internal fun notifyPrintFailure(reason: AgentFailureReason, pair: AgentPair?) {
        val lead = when (reason) {
            AgentFailureReason.NO_PAIR, AgentFailureReason.OFFLINE,
            AgentFailureReason.TIMEOUT, AgentFailureReason.UNAUTHORIZED -> "搭档未接收"
            else -> "搭档已接收，小票机未出纸"
        }
        val hint = agentFailureHint(reason, pair)
        pushLog(false, "$lead：$hint")
        flashWarn("$lead：$hint")
        when (reason) {
            AgentFailureReason.UNAUTHORIZED -> {
                // An unauthorized agent is unpaired and its stored pairing deleted, so printing
                // through the computer needs a new pairing scan.
                AgentPairStore.clear(ctx)
                _agentPair.value = null
                _agentOnline.value = null
                _agentLinkIssue.value = AgentFailureReason.UNAUTHORIZED
            }
            // Marks the agent offline at once instead of waiting for the next ping round.
            AgentFailureReason.OFFLINE, AgentFailureReason.TIMEOUT -> {
                _agentLinkIssue.value = reason
                _agentOnline.value = false
            }
            // A server error clears the link issue and leaves the online flag as it was.
            AgentFailureReason.SERVER_ERROR -> {
                _agentLinkIssue.value = null
            }
            else -> Unit
        }
    }

    /**
     * Removes the stored pairing and resets the status. The ping loop then reports null until a
     * new pair is scanned.
     */
    fun clearAgentPair() {
        AgentPairStore.clear(ctx)
        _agentPair.value = null
        _agentOnline.value = null
        _agentLinkIssue.value = null
    }

    /**
     * Persisted first, then published.
     */
    fun setReceiptRoute(route: ReceiptRoute) {
        ReceiptRouteStore.save(ctx, route)
        _receiptRoute.value = route
    }

    /** 拉取店铺小程序码 PNG；关闭、失败或不是 PNG 时返回 null。 */
    private fun OfflineSale.wxacodePng(): ByteArray? {
        // Only an explicit show_mp_qr of false turns the code off. Missing settings still fetch
        // it.
        if (receipt_settings?.show_mp_qr == false) return null
        val shopUsername = shop_username?.trim().orEmpty()
        if (shopUsername.isEmpty()) return null
        return runCatching {
            // Requests the shop's code at size 280.
            val url = ReceiptHtml.merchantShopWxacodeUrl(shopUsername, 280)
            val req = Request.Builder().url(url).get().build()
            // Builds a new client for each call, with a 6-second connect timeout and an 8-second
            // read timeout.
            val client = OkHttpClient.Builder()
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build()
            // use and runCatching are inline, so the return null statements inside leave
            // wxacodePng itself.
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return null
                val bytes = r.body?.bytes() ?: return null
                // Rejects bodies of 32 bytes or fewer and responses whose Content-Type does not
                // start with image/png.
                if (bytes.size <= 32 || r.header("Content-Type")?.startsWith("image/png") != true) return null
                // Checks the first four bytes against the PNG file signature before returning the
                // body.
                val isPng = bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() &&
                    bytes[2] == 'N'.code.toByte() && bytes[3] == 'G'.code.toByte()
                if (isPng) bytes else null
            }
        }.getOrNull()
    }


    /**
     * btReceiptMode reads the same flow, so it changes as well.
     */
    fun setReceiptOutputMode(mode: ReceiptOutputMode) {
        ReceiptOutputModeStore.save(ctx, mode)
        _receiptOutputMode.value = mode
    }

    fun setReceiptTextLayout(layout: ReceiptTextLayout) {
        ReceiptTextLayoutStore.save(ctx, layout)
        _receiptTextLayout.value = layout
    }

    /**
     * Same as setReceiptOutputMode: the Bluetooth and agent paths share one output mode.
     */
    fun setBtReceiptMode(mode: ReceiptOutputMode) {
        setReceiptOutputMode(mode)
    }

    /**
     * Permission is checked before the adapter state. Only devices already bonded in system
     * settings are listed.
     */
    fun openBtPicker() {
        if (!BluetoothReceipt.hasPermission(ctx)) {
            flashWarn("要连蓝牙小票机，需要允许蓝牙权限")
            return
        }
        if (!BluetoothReceipt.enabled(ctx)) {
            flashWarn("先打开蓝牙，并在系统设置里配对该打印机")
            return
        }
        _btDevices.value = BluetoothReceipt.bonded(ctx)
        _btPickerOpen.value = true
    }

    fun closeBtPicker() {
        _btPickerOpen.value = false
    }

    /**
     * Choosing a printer also saves Bluetooth as the receipt route.
     */
    fun chooseBtPrinter(printer: BluetoothPrinter) {
        BluetoothPrinterStore.save(ctx, printer)
        _btPrinter.value = printer
        _btPickerOpen.value = false
        setReceiptRoute(ReceiptRoute.BLUETOOTH)
    }

    /**
     * Clears only the printer; the receipt route stays as it is.
     */
    fun clearBtPrinter() {
        BluetoothPrinterStore.clear(ctx)
        _btPrinter.value = null
    }

    /**
     * Sends a test slip on the IO dispatcher and clears busy after the result toast. The toast
     * names the printer or, when it has no name, the first 8 characters of its address.
     */
    fun testBtPrint() {
        val printer = _btPrinter.value
        if (printer == null) {
            flashWarn("还没选蓝牙小票机")
            return
        }
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    testBtPrint(printer, ReceiptEscPos.testSlip(printer.name))
                }
            }.onSuccess {
                flashToast(ToastTone.SUCCESS, "测试小票已发送到 ${printer.name ?: printer.address.take(8)}")
            }.onFailure { flashWarn("蓝牙打印失败：${it.message ?: it.javaClass.simpleName}") }
            _busy.value = false
        }
    }

    /**
     * Cycles OFF → DEFAULT → HIGH → OFF and plays a success sound at the new level. An unknown
     * current value gives index -1, which moves to OFF.
     */
    fun cycleSound() {
        val order = listOf(SoundLevel.OFF, SoundLevel.DEFAULT, SoundLevel.HIGH)
        val next = order[(order.indexOf(_scanFeedback.value.sound) + 1) % order.size]
        val updated = _scanFeedback.value.copy(sound = next)
        ScanFeedbackStore.save(ctx, updated)
        _scanFeedback.value = updated
        viewModelScope.launch { runCatching { scanFeedback.play(success = true, s = updated) } }
    }

    /**
     * Saved before publishing.
     */
    fun toggleFlash() {
        val updated = _scanFeedback.value.copy(flash = !_scanFeedback.value.flash)
        ScanFeedbackStore.save(ctx, updated); _scanFeedback.value = updated
    }

    /**
     * A sample is played only when vibration is being turned on.
     */
    fun toggleVibrate() {
        val updated = _scanFeedback.value.copy(vibrate = !_scanFeedback.value.vibrate)
        ScanFeedbackStore.save(ctx, updated); _scanFeedback.value = updated
        if (updated.vibrate) viewModelScope.launch { runCatching { scanFeedback.play(success = true, s = updated) } }
    }

    /**
     * Saved before publishing.
     */
    fun toggleShowSkuImage() {
        val next = !_showSkuImage.value
        ShowSkuImageStore.save(ctx, next)
        _showSkuImage.value = next
    }

    /**
     * Unlike forceLogout alone, user logout also deletes the agent pairing. The null hint means no
     * toast is shown.
     */
    fun logout() { AgentPairStore.clear(ctx); _agentPair.value = null; _agentOnline.value = null; forceLogout(null) }

    /**
     * Re-runs the full boot, which reloads settings and restarts the ping loop and the update
     * check.
     */
    fun onLoginSuccess() {
        boot()
    }

    /**
     * A blank token fails as a 401 before anything is saved. The token is saved before me() so
     * that call carries it, and a failure from me() propagates to the caller, which clears the
     * token.
     */
    private suspend fun persistAndVerifyLogin(accessToken: String) {
        val token = accessToken.trim()
        if (token.isBlank()) throw ApiException(401, "登录失败：未返回凭证")
        AuthStore.saveToken(ctx, token)
        // 保存凭证后立即调用 me() 校验
        authApi.me()
        onLoginSuccess()
    }

    /**
     * A blank username or password fails before any request. On any failure the token is cleared
     * and the localized message is reported.
     */
    fun login(username: String, password: String, onResult: (Boolean, String?) -> Unit) {
        if (username.isBlank() || password.isBlank()) {
            onResult(false, "请输入账号和密码"); return
        }
        viewModelScope.launch {
            runCatching {
                // The username is trimmed; the password is sent as typed.
                val res = authApi.login(username.trim(), password)
                persistAndVerifyLogin(res.access_token)
                onResult(true, null)
            }.onFailure {
                AuthStore.clearToken(ctx)
                _authed.value = false
                val raw = (it as? ApiException)?.message ?: it.message ?: "登录失败"
                onResult(false, localizeAuthError(raw))
            }
        }
    }

    /**
     * A blank ticket is rejected without a request. Success and failure are handled the same way
     * as in login.
     */
    fun redeemHandoff(ticket: String, onResult: (Boolean, String?) -> Unit) {
        val t = ticket.trim()
        if (t.isBlank()) return onResult(false, "请输入 ticket")
        viewModelScope.launch {
            try {
                val resp = authApi.redeemHandoff(t)
                persistAndVerifyLogin(resp.access_token)
                onResult(true, null)
            } catch (e: Throwable) {
                AuthStore.clearToken(ctx)
                _authed.value = false
                val ex = e as? ApiException
                onResult(false, localizeAuthError(ex?.message ?: e.message ?: "兑换失败"))
            }
        }
    }

    /**
     * The number must be 11 digits, starting with 1 followed by a digit from 3 to 9. Challenge and
     * captcha are passed through when given, and errors are reported without localization.
     */
    fun sendSmsCode(
        phone: String,
        challengeId: String? = null,
        captcha: String? = null,
        onResult: (Boolean, String?) -> Unit
    ) {
        val p = phone.trim()
        if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) return onResult(false, "手机号格式不正确")
        viewModelScope.launch {
            try {
                authApi.sendSmsCode(p, challengeId = challengeId, captcha = captcha)
                onResult(true, null)
            } catch (e: Throwable) {
                val ex = e as? ApiException
                onResult(false, ex?.message ?: e.message ?: "发送失败")
            }
        }
    }

    /**
     * Reports either the challenge or an error message, never both.
     */
    fun fetchChallenge(onResult: (RegisterChallengeResp?, String?) -> Unit) {
        viewModelScope.launch {
            try { onResult(authApi.fetchRegisterChallenge(), null) } catch (e: Throwable) {
                val ex = e as? ApiException
                onResult(null, ex?.message ?: e.message ?: "网络异常")
            }
        }
    }

    /**
     * Uses the same phone rule as sendSmsCode and also requires a non-blank code. Success and
     * failure are handled as in login.
     */
    fun phoneLogin(
        phone: String,
        code: String,
        challengeId: String? = null,
        captcha: String? = null,
        onResult: (Boolean, String?) -> Unit
    ) {
        val p = phone.trim()
        val c = code.trim()
        if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) return onResult(false, "手机号格式不正确")
        if (c.isBlank()) return onResult(false, "请输入验证码")
        viewModelScope.launch {
            try {
                val resp = authApi.phoneLogin(p, c, challengeId = challengeId, captcha = captcha)
                persistAndVerifyLogin(resp.access_token)
                onResult(true, null)
            } catch (e: Throwable) {
                AuthStore.clearToken(ctx)
                _authed.value = false
                val ex = e as? ApiException
                onResult(false, localizeAuthError(ex?.message ?: e.message ?: "登录失败"))
            }
        }
    }

    /**
     * Returns (code, null) when a login code is found and (null, message) otherwise. The checks
     * run in order: empty input, pairing code, business scan prefixes, a handoff= parameter, then
     * a bare token.
     */
    fun extractHandoff(raw: String): Pair<String?, String?> {
        val t = raw.trim()
        if (t.isEmpty()) return null to "空码"
        val u = t.uppercase()
        // Prefixes are compared on the upper-cased text, so lower-case codes match as well.
        if (u.startsWith("KKP:") && !u.startsWith("KKPAID:") && !u.startsWith("KKPICKUP:")) {
            return null to "这是「KK搭档配对码」，不是登录码。请扫 PC 托盘「PDA管理」里的「KK收银扫码登录」二维码。"
        }
        if (u.startsWith("KKS:") || u.startsWith("KKO:") || u.startsWith("KKC:") || u.startsWith("KKW:") ||
            u.startsWith("KKPAID:") || u.startsWith("KKCREDIT:") ||
            u.startsWith("OUT,") || u.startsWith("RET,")
        ) {
            return null to "这是业务扫码，不是登录码。请先用账号/手机登录，或扫 PC「PDA 扫码登录」二维码。"
        }
        // Example: "…?handoff=AB%2Fcd&v=1" is cut at "&" to "AB%2Fcd", URL-decoded to "AB/cd" and
        // lower-cased to "ab/cd". If decoding throws, the raw text is lower-cased instead.
        if ("handoff=" in t) {
            var v = t.substringAfter("handoff=")
            listOf("&", "#", "?").forEach { ch ->
                val i = v.indexOf(ch)
                if (i >= 0) v = v.substring(0, i)
            }
            val dec = try {
                URLDecoder.decode(v.trim(), "UTF-8").trim().lowercase()
            } catch (e: Throwable) {
                v.trim().lowercase()
            }
            return if (dec.isBlank()) null to "二维码未识别到 handoff" else dec to null
        }
        // Bare tokens of 8 to 32 characters containing no ":", "|" or "/" are accepted and
        // lower-cased.
        if (t.length in 8..32 && ":" !in t && "|" !in t && "/" !in t) {
            return t.lowercase() to null
        }
        return null to "不是登录二维码。请扫 PC「打印设置」→「PDA 扫码登录」二维码（含 handoff）。"
    }

    /**
     * Returns at once while a check is running. A skipped version is ignored unless the update is
     * forced. The dialog switches to the new meta unless the one already shown has release notes
     * and the new one has none.
     */
    fun checkForUpdate(manual: Boolean = false) {
        if (this._updateChecking.value) return
        this._updateChecking.value = true
        // Cancels the previous job before launching the new one.
        this.updateJob?.cancel()
        this.updateJob = viewModelScope.launch {
            try {
                val meta = AppUpdateChecker.fetchLatestMeta(this@PdaViewModel, "")
                if (meta.hasUpdate || meta.forceUpdate) {
                    if (meta.skipVersion != null && meta.skipVersion == BuildConfig.VERSION_NAME && !meta.forceUpdate) {
                        // Only a manual check reports the skipped version.
                        if (manual) this@PdaViewModel.flashWarn("服务器有新版本 ${meta.versionName}，本版已跳过")
                        return@launch
                    }
                    if (!this@PdaViewModel._updateAvailable.value?.release_notes.isNullOrBlank() && meta.release_notes.isNullOrBlank()) {
                        // keep previous meta notes if present
                    } else {
                        this@PdaViewModel._updateAvailable.value = meta
                        this@PdaViewModel._updateLatestHint.value = false
                    }
                    // This warning also appears on automatic checks, including when the earlier
                    // meta was kept.
                    this@PdaViewModel.flashWarn("发现新版本 ${meta.versionName}")
                } else {
                    // When there is no update, any shown offer is cleared. Only a manual check
                    // sets the latest-version hint and toast.
                    this@PdaViewModel._updateAvailable.value = null
                    if (manual) {
                        this@PdaViewModel._updateLatestHint.value = true
                        this@PdaViewModel.flashToast(ToastTone.SUCCESS, "已是最新版本 ${BuildConfig.VERSION_NAME}")
                    }
                }
            } catch (e: Exception) {
                // Failures of automatic checks are silent.
                if (manual) this@PdaViewModel.flashWarn(e.message ?: "检查更新失败")
            } finally {
                this@PdaViewModel._updateChecking.value = false
            }
        }
    }

    /**
     * Also hides the latest-version hint.
     */
    fun dismissUpdate() {
        _updateAvailable.value = null
        _updateLatestHint.value = false
    }

    /**
     * A second call during a download is ignored. Progress resets to 0 at start and at end, and
     * the installer is launched on the IO dispatcher after the download.
     */
    fun downloadAndInstallUpdate() {
        val app = getApplication<Application>()
        if (_updateDownloading.value) return
        _updateDownloading.value = true
        _updateProgress.value = 0
        viewModelScope.launch {
            try {
                val apkFile = withContext(Dispatchers.IO) {
                    // The progress callback writes the flow from the IO thread, which
                    // MutableStateFlow allows.
                    AppUpdateChecker.downloadApk(app) { p -> _updateProgress.value = p }
                }
                withContext(Dispatchers.IO) {
                    AppUpdateChecker.installApk(app, apkFile)
                }
            } catch (e: Exception) {
                flashWarn(e.message ?: "下载失败")
            } finally {
                _updateDownloading.value = false
                _updateProgress.value = 0
            }
        }
    }

    /**
     * Rows with qty 0 or less or without a SKU are dropped, and the !! below relies on that
     * filter. Any line_kind other than "return" becomes "sale". The name falls back through art
     * number and product code to "SKU#id".
     */
    internal fun saleItemsToLocal(items: List<OfflineSaleItem>): List<LocalItem> {
        return items.filter { it.qty > 0 && it.product_sku_id != null }.map {
            LocalItem(
                it.product_sku_id!!,
                lineKind = when (it.line_kind) {
                    "return" -> "return"
                    else -> "sale"
                },
                name = it.product_name ?: it.art_no ?: it.product_code ?: "SKU#${it.product_sku_id}",
                color = it.color,
                size = it.size,
                qty = it.qty,
                unitPrice = it.unit_price,
                subtotal = it.subtotal,
                imageUrl = it.image_url
            )
        }
    }

    /**
     * Matches the localized message by substring against the listed phrases.
     */
    private fun isUnrecognizedSkuScan(message: String): Boolean {
        return listOf("无法识别", "未找到货码", "货码无效", "货码格式无效", "商品不存在").any { message.contains(it) }
    }

    /**
     * Locale.US keeps a dot as the decimal separator: 12.5 gives "12.50".
     */
    private fun fmt2(v: Double): String = String.format(Locale.US, "%.2f", v)

    companion object {
        // The when is exhaustive over InventoryMode, so a new mode needs a label here before this
        // compiles.
        fun modeLabel(m: InventoryMode): String {
            return when (m) {
                InventoryMode.idle -> "待命"
                InventoryMode.platform_pick -> "平台拣货"
                InventoryMode.offline_sale -> "线下销售"
                InventoryMode.sale_return -> "退货"
                InventoryMode.stock_in -> "入库"
                InventoryMode.stock_out -> "出库"
            }
        }

        private fun formatSkuScanLabel(sku: ScanSku): String {
            val name = (sku.product_name ?: sku.product_code ?: "SKU#${sku.sku_id}").trim()
            // Example: name "Tee", color "Red" and size "M" give "Tee Red/M". Blank parts are
            // skipped, and with no spec only the name remains.
            val spec = listOfNotNull(sku.color, sku.size).filter { it.isNotBlank() }.joinToString("/")
            return if (spec.isNotEmpty()) "$name $spec" else name
        }

        // Builds the success toast text by action. Counts use the scanned quantity with a minimum
        // of 1, plus the server's line quantity or stock balance when present.
        private fun formatInventoryScanToast(
            result: ScanResult,
            scanQty: Int,
            lineTotal: Int? = null
        ): String {
            // Without a SKU, the server message is used, or a generic success text when that is
            // blank.
            val sku = result.sku ?: return result.message?.trim().orEmpty().ifEmpty { "扫码成功" }
            val label = formatSkuScanLabel(sku)
            val add = maxOf(1, scanQty)
            return when (result.action ?: "") {
                "stock_in" -> {
                    // lineTotal comes from the device-side inbound row, not from the server.
                    val line = if (lineTotal != null) " → 本行×$lineTotal" else ""
                    val stock = result.balance_after?.let { " → 库存$it" } ?: ""
                    "入库 $label +$add$line$stock"
                }
                "stock_out" -> {
                    val stock = result.balance_after?.let { " → 库存$it" } ?: ""
                    "出库 $label -$add$stock"
                }
                "sale_return" -> {
                    val stock = result.balance_after?.let { " → 库存$it" } ?: ""
                    "退货 $label +$add$stock"
                }
                "offline_sale_set_qty", "offline_sale_line" -> {
                    if (result.line_kind == "return") {
                        // A missing line_qty falls back to the added amount.
                        val lineQty = result.line_qty ?: add
                        "退货 $label +$add → 本行×$lineQty"
                    } else {
                        val lineQty = result.line_qty ?: add
                        "出货 $label +$add → 本行×$lineQty"
                    }
                }
                "offline_sale_return_line" -> {
                    val lineQty = result.line_qty ?: add
                    "退货 $label +$add → 本行×$lineQty"
                }
                "order_pick" -> {
                    // Example: picked 2 of qty 5 shows "→ 2/5". Missing values show as 0.
                    val picked = result.picked ?: 0
                    val q = result.qty ?: 0
                    "拣货 $label → $picked/$q"
                }
                else -> {
                    // For other actions the toast shows the line total when present, else the
                    // trimmed message, else the label.
                    if (result.line_qty != null) "$label +$add → 本行×${result.line_qty}"
                    else result.message?.trim()?.takeIf { it.isNotEmpty() } ?: label
                }
            }
        }
    }
}
