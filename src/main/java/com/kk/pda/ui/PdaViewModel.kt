package com.kk.pda.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.kk.pda.data.ApiClient
import com.kk.pda.data.AppUpdateChecker
import com.kk.pda.data.AuthApi
import com.kk.pda.data.AuthStore
import com.kk.pda.data.CustomersApi
import com.kk.pda.data.InventoryApi
import com.kk.pda.data.InventorySession
import com.kk.pda.data.OfflineSale
import com.kk.pda.data.PickupApi
import com.kk.pda.data.SiteConfigApi
import com.kk.pda.print.AgentFailureReason
import com.kk.pda.print.AgentPair
import com.kk.pda.print.AgentPairClient
import com.kk.pda.print.BluetoothPrinter
import com.kk.pda.print.BluetoothPrinterStore
import com.kk.pda.print.ReceiptOutputMode
import com.kk.pda.print.ReceiptOutputModeStore
import com.kk.pda.print.ReceiptRoute
import com.kk.pda.print.ReceiptRouteStore
import com.kk.pda.print.ReceiptTextLayout
import com.kk.pda.print.ReceiptTextLayoutStore
import com.kk.pda.scan.ScanFeedback
import com.kk.pda.scan.ScanFeedbackSettings
import com.kk.pda.scan.ScanFeedbackStore
import com.kk.pda.scan.ScanRouter
import com.kk.pda.scan.ShowSkuImageStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the application context rather than an activity, so the stores and API clients built here
 * are not tied to one screen's lifetime.
 */
class PdaViewModel(app: Application) : AndroidViewModel(app) {

    // 请求鉴权：token 与 device_id 取自 AuthStore。
    private val ctx: Context = app.applicationContext
    /**
     * Token and device id are passed as functions, not read here. Building the client therefore
     * loads neither, and each call of a function reads AuthStore at that moment.
     */
    private val api = ApiClient(
        getAuth = { AuthStore.loadToken(ctx) },
        getDeviceId = { AuthStore.deviceId(ctx) },
    )
    // 库存接口。
    private val inventoryApi = InventoryApi(api)
    // 客户接口。
    val customersApi = CustomersApi(api)
    // 挑货接口。
    private val pickupApi = PickupApi(api)
    // 站点配置接口。
    private val siteConfigApi = SiteConfigApi(api)
    // 账号接口。
    private val authApi = AuthApi(api)
    // 扫码路由：按条码分派到库存或挑货接口。
    private val scanRouter = ScanRouter(inventoryApi, pickupApi)
    // 收银小票打印 agent 配对客户端。
    private val agentClient = AgentPairClient()
    // 扫码反馈。
    private val scanFeedback = ScanFeedback(ctx)

    /**
     * Two separate slots, so a sale held for one cannot replace the one held for the other. Both
     * start null.
     */
    private var heldCounter: OfflineSale? = null
    private var heldPickup: OfflineSale? = null

    /**
     * Starts false on every construction. Nothing here restores it from AuthStore.
     */
    private val _authed = MutableStateFlow(false)
    val authed: StateFlow<Boolean> = _authed.asStateFlow()

    /** 当前盘点会话。 */
    private val _session = MutableStateFlow(InventorySession())
    val session: StateFlow<InventorySession> = _session.asStateFlow()

    /** 本地展示条目。 */
    private val _localItems = MutableStateFlow<List<LocalItem>>(emptyList())
    val localItems: StateFlow<List<LocalItem>> = _localItems.asStateFlow()

    /** 入库区条目。 */
    private val _inboundItems = MutableStateFlow<List<LocalItem>>(emptyList())
    val inboundItems: StateFlow<List<LocalItem>> = _inboundItems.asStateFlow()

    private val _logs = MutableStateFlow<List<LogLine>>(emptyList())
    val logs: StateFlow<List<LogLine>> = _logs.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _toast = MutableStateFlow<ToastState?>(null)
    val toast: StateFlow<ToastState?> = _toast.asStateFlow()
    /**
     * Kept so the running toast job can be reached later. It stays null until one starts.
     */
    private var toastTimer: Job? = null

    // agent 配对状态（null=未配对）。
    private val _agentPair = MutableStateFlow<AgentPair?>(null)
    val agentPair: StateFlow<AgentPair?> = _agentPair.asStateFlow()

    /** agent 探活结果：null=未探活 / true=在线 / false=离线。 */
    private val _agentOnline = MutableStateFlow<Boolean?>(null)
    val agentOnline: StateFlow<Boolean?> = _agentOnline.asStateFlow()
    /**
     * Same pattern for the ping job: null until a ping has been started.
     */
    private var pingJob: Job? = null

    /** agent 连接失败原因（null=无异常）。 */
    private val _agentLinkIssue = MutableStateFlow<AgentFailureReason?>(null)
    val agentLinkIssue: StateFlow<AgentFailureReason?> = _agentLinkIssue.asStateFlow()

    /** 小票打印路由。 */
    private val _receiptRoute = MutableStateFlow(ReceiptRouteStore.load(ctx))
    /**
     * Route, output mode, text layout, printer, scan feedback and image settings are read from
     * their stores once, synchronously, while the view model is built. Each flow keeps that value
     * until something assigns a new one.
     */
    val receiptRoute: StateFlow<ReceiptRoute> = _receiptRoute.asStateFlow()

    /** 小票输出方式（启动时从 ReceiptOutputModeStore 恢复）。 */
    private val _receiptOutputMode = MutableStateFlow(ReceiptOutputModeStore.load(ctx))
    /**
     * btReceiptMode below wraps this same backing flow, so a write through _receiptOutputMode
     * shows under both names.
     */
    val receiptOutputMode: StateFlow<ReceiptOutputMode> = _receiptOutputMode.asStateFlow()

    /** 与 receiptOutputMode 同一份数据。 */
    val btReceiptMode: StateFlow<ReceiptOutputMode> = _receiptOutputMode.asStateFlow()

    /** 小票文本模板。 */
    private val _receiptTextLayout = MutableStateFlow(ReceiptTextLayoutStore.load(ctx))
    val receiptTextLayout: StateFlow<ReceiptTextLayout> = _receiptTextLayout.asStateFlow()
    // 蓝牙直连打印机（启动恢复上次选定的）
    private val _btPrinter = MutableStateFlow<BluetoothPrinter?>(BluetoothPrinterStore.load(ctx))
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
    /**
     * Quantity is held as raw text, not a number, and starts at "1".
     */
    private val _qty = MutableStateFlow("1")
    val qty: StateFlow<String> = _qty.asStateFlow()
    private val _pickOpen = MutableStateFlow(false)
    val pickOpen: StateFlow<Boolean> = _pickOpen.asStateFlow()

    /** 是否弹出去挑货确认。 */
    private val _offerPick = MutableStateFlow(false)
    val offerPick: StateFlow<Boolean> = _offerPick.asStateFlow()

    // 挑货客户选择器是否打开。
    private val _customerPickerOpen = MutableStateFlow(false)
    val customerPickerOpen: StateFlow<Boolean> = _customerPickerOpen.asStateFlow()

    // 扫码改数量 sheet（null=关闭）。
    private val _qtyEdit = MutableStateFlow<QtyEditState?>(null)
    val qtyEdit: StateFlow<QtyEditState?> = _qtyEdit.asStateFlow()

    // 售出小票预览（null=无预览）。
    private val _previewSale = MutableStateFlow<OfflineSale?>(null)
    val previewSale: StateFlow<OfflineSale?> = _previewSale.asStateFlow()

    // 登录页平台 logo。
    private val _platformLogoUrl = MutableStateFlow("https://cdn.example/platform/logo.png")
    val platformLogoUrl: StateFlow<String> = _platformLogoUrl.asStateFlow()
    /** 店铺头像。 */
    private val _shopAvatarUrl = MutableStateFlow("")
    val shopAvatarUrl: StateFlow<String> = _shopAvatarUrl.asStateFlow()
    /** 当前登录身份标签。 */
    private val _meLabel = MutableStateFlow("")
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
    private var flashTimer: Job? = null

    // 可用更新（null=无）。
    private val _updateAvailable = MutableStateFlow<AppUpdateChecker.PdaAppMeta?>(null)
    val updateAvailable: StateFlow<AppUpdateChecker.PdaAppMeta?> = _updateAvailable.asStateFlow()
    /** 手动检查更新进行中。 */
    private val _updateChecking = MutableStateFlow(false)
    val updateChecking: StateFlow<Boolean> = _updateChecking.asStateFlow()
    /** true=当前已是最新。 */
    private val _updateLatestHint = MutableStateFlow(false)
    /**
     * A separate flag from updateAvailable, so "already latest" can be shown on its own.
     */
    val updateLatestHint: StateFlow<Boolean> = _updateLatestHint.asStateFlow()
    private val _updateDownloading = MutableStateFlow(false)
    val updateDownloading: StateFlow<Boolean> = _updateDownloading.asStateFlow()
    private val _updateProgress = MutableStateFlow(0)
    val updateProgress: StateFlow<Int> = _updateProgress.asStateFlow()
    /**
     * Handle to the download job; null when none has been started.
     */
    private var updateJob: Job? = null

    /**
     * Runs after every property initializer above, since Kotlin runs initializers and init blocks
     * in declaration order. Moving this block above the flows would let these calls see fields
     * that are still null.
     */
    init {
        loadLoginBranding()
        boot()
    }
}
