/*
 * Holds all UI state in one MutableStateFlow of UiState and changes it only through copy-based
 * updates, with work launched on a supervisor scope on the Default dispatcher. The init block
 * mirrors the tunnel controller's flows into the state. open drives the phase: EnterCode or
 * Resuming leads to Offline, Locked, Login or Dashboard, and on success it sets the private
 * gateway that login, register, forgot and sendCode all require. User choices are a fixed subset
 * of UiState, written through savePrefs after each change and read back once at construction. The
 * host reacts to onRequestConnect, onReload and onSignOut.
 */
package win.nextbit.anynetgo.shared.presentation

import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import win.nextbit.anynetgo.shared.config.CustomRule
import win.nextbit.anynetgo.shared.config.DnsSettings
import win.nextbit.anynetgo.shared.config.FrontProxy
import win.nextbit.anynetgo.shared.config.RegionRouting
import win.nextbit.anynetgo.shared.config.TunStack
import win.nextbit.anynetgo.shared.config.regionRoutingFor
import win.nextbit.anynetgo.shared.devicebind.DeviceUnusableException
import win.nextbit.anynetgo.shared.devicebind.GatewayUnreachableException
import win.nextbit.anynetgo.shared.gateway.GatewayClient
import win.nextbit.anynetgo.shared.gateway.NoticeSummary
import win.nextbit.anynetgo.shared.gateway.PanelTicket
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.net.SiteProber
import win.nextbit.anynetgo.shared.store.KeyValueStore
import win.nextbit.anynetgo.shared.update.UpdateInstaller
import win.nextbit.anynetgo.shared.update.UpdateState

/**
 * 全部界面逻辑:平台码 → 准入与选网关 → 登录(密码 / 注册 / 找回 / 扫码)→ 仪表盘
 * (隧道状态、节点、分流、账号、公告、流量记录、站点探测、更新)。
 *
 * 连接与重载由宿主完成:视图模型经 [onRequestConnect] / [onReload] 请求,登出时调 [onSignOut]。
 * 用户的选择存于 [kvStore]。
 */
class AppViewModel(
    private val tunnel: TunnelController,
    private val auth: AuthService,
    private val intents: AppIntents,
    private val kvStore: KeyValueStore,
    private val geo: GeoStore,
    private val ruleSets: RuleSetCatalog,
    private val updater: UpdateInstaller,
    domesticMode: DnsSettings.DomesticMode,
    private val siteProber: SiteProber,
) {
    /**
     * A SupervisorJob keeps one failed launch, such as a crashing probe, from cancelling the
     * collectors and other jobs in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Starts from defaults with the given domestic mode and then overlays saved prefs; a saved DNS
     * setting replaces that default entirely.
     */
    private val _state = MutableStateFlow(loadPrefs(UiState(dns = DnsSettings(domesticMode = domesticMode))))
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Passed to fetchNodeList, so it must be set before nodes load; until then an empty string is
     * sent.
     */
    var libboxVersion: String = ""
    var appVersion: String
        get() = _state.value.appVersion
        set(v) = _state.update { it.copy(appVersion = v) }
    /**
     * These host callbacks default to no-ops, so requests made before the host assigns them are
     * lost.
     */
    var onRequestConnect: () -> Unit = {}
    var onReload: () -> Unit = {}
    var onSignOut: () -> Unit = {}

    var pairingStatus: PairingStatus
        get() = _state.value.pairingStatus
        set(v) = _state.update { it.copy(pairingStatus = v) }
    var pairingQrPayload: String?
        get() = _state.value.pairingQrPayload
        set(v) = _state.update { it.copy(pairingQrPayload = v) }
    var pairingMessage: String?
        get() = _state.value.pairingMessage
        set(v) = _state.update { it.copy(pairingMessage = v) }

    /** 当前网关(prepare 选中)。 */
    private var gateway: String? = null
    /**
     * Updated only by setUpdateChannel; until then checks use no channels and build 0.
     */
    private var updateChannels: List<String> = emptyList()
    private var appBuild: Int = 0
    /**
     * One-shot guard for updateCheckEffect, per instance.
     */
    private var updateChecked = false
    private var pairingJob: Job? = null
    /** 连接时断网进入离线:重试恢复后再请求连接。 */
    private var reconnectAfterRetry = false
    /**
     * latestAt from the last loaded summary; markNoticesSeen stores it as the seen point.
     */
    private var latestNoticeAt = 0L
    /**
     * Timestamp of the last fetch attempt, used to throttle non-forced refreshes.
     */
    private var noticeRefreshedAtMs = 0L
    /**
     * Pending debounced reload from changeSettings; it is cancelled whenever a newer change
     * arrives.
     */
    private var reloadJob: Job? = null

    init {
        scope.launch {
            tunnel.status.collect { s ->
                if (_state.value.tunnel == TunnelStatus.On && s != TunnelStatus.On) recordTraffic()
                _state.update { it.copy(tunnel = s) }
            }
        }
        scope.launch { tunnel.connectedSeconds.collect { v -> _state.update { it.copy(connectedSeconds = v) } } }
        // Null snapshots are skipped, so the last real snapshot survives for recordTraffic when
        // the tunnel stops.
        scope.launch { tunnel.traffic.collect { v -> if (v != null) _state.update { it.copy(traffic = v) } } }
        // New latency results are added to the existing ones rather than replacing them.
        scope.launch { tunnel.latencies.collect { v -> _state.update { it.copy(latencies = it.latencies + v) } } }
        scope.launch { tunnel.logs.collect { v -> _state.update { it.copy(logs = v) } } }
        // 连接上与连接中换模式时,把分流模式交给内核。
        scope.launch {
            // The pair is deduplicated, so the mode is pushed once when the tunnel turns On and
            // again on each mode change while On; Rule is sent as "rule".
            _state.map { it.tunnel to it.routingMode }.distinctUntilChanged().collect { (t, mode) ->
                if (t == TunnelStatus.On) tunnel.setClashMode(mode.name.lowercase())
            }
        }
    }

    // ---- 启动与平台码 ----

    /** 有已存平台码则恢复(有会话直进仪表盘),否则进入输码步骤。 */
    fun start() {
        // Shortcut failures are swallowed so they never block startup.
        scope.launch { runCatching { intents.ensureShortcuts() } }
        val code = auth.loadPersistedCode()
        if (code == null) {
            _state.update { it.copy(phase = AppPhase.EnterCode) }
        } else {
            _state.update { it.copy(phase = AppPhase.Resuming, platformCode = code) }
            // open runs off the caller's thread; the phase already shows Resuming meanwhile.
            scope.launch { open(code) }
        }
    }

    /** 以启动参数或二次启动带来的平台码恢复;换了站点则旧会话作废。 */
    fun resumeWithCode(code: String) {
        scope.launch { runCatching { intents.ensureShortcuts() } }
        _state.update { it.copy(phase = AppPhase.Resuming, platformCode = code) }
        // openNew, not open, so a different code drops the old site's session.
        scope.launch { openNew(code) }
    }

    fun setPlatformCode(value: String) = _state.update { it.copy(platformCode = value) }

    fun submitCode() {
        val code = _state.value.platformCode.trim()
        // Ignores an empty code and double submits while a request is in flight.
        if (code.isEmpty() || _state.value.isWorking) return
        scope.launch { openNew(code) }
    }

    private suspend fun openNew(code: String) {
        // The same code as the saved one keeps the session; a different one clears it and resets
        // the signed-out fields before the access check.
        if (code != auth.loadPersistedCode()) {
            auth.clearSession()
            _state.update(::signedOut)
        }
        open(code)
    }

    /** 准入 → 选网关 → 品牌;放行后有会话进仪表盘,否则进登录。 */
    private suspend fun open(code: String) {
        // Every branch below clears isWorking, either directly, through offline, or in
        // enterDashboard or the Login update.
        working(true)
        when (val access = auth.resolveAccess(code)) {
            is AccessOutcome.Unreachable -> offline(access.reason)
            is AccessOutcome.Blocked -> _state.update { it.copy(phase = AppPhase.Locked(access.reason), isWorking = false) }
            is AccessOutcome.Allowed -> when (val ready = auth.prepare(access.apis)) {
                is PrepareOutcome.Failed ->
                    if (ready.transient) offline(ready.message)
                    else _state.update { it.copy(phase = AppPhase.Locked(ready.message), isWorking = false) }
                is PrepareOutcome.Ready -> {
                    // Stores the gateway that later login, register and forgot calls depend on.
                    gateway = ready.gateway
                    applyBranding(ready.branding)
                    // A successful open resets the retry counter and pins the code that actually
                    // worked.
                    _state.update { it.copy(codeRetryAttempt = null, platformCode = code) }
                    if (auth.hasSession()) enterDashboard() else _state.update { it.copy(phase = AppPhase.Login, isWorking = false) }
                    // Reconnects only when an offline state was entered mid-connect and a session
                    // exists; the flag is cleared after any Ready, but it survives failed retries.
                    if (reconnectAfterRetry && auth.hasSession()) onRequestConnect()
                    reconnectAfterRetry = false
                }
            }
        }
    }

    private suspend fun applyBranding(b: TenantBranding) {
        // The logo is fetched before the state update, so the name, branding and logo appear
        // together.
        val logo = auth.siteLogo(b.logoUrl)
        _state.update {
            it.copy(siteName = b.siteName, siteNameEn = b.siteNameEn, branding = b, logoBytes = logo,
                operatorForceDohServer = b.forceDohServer, themeMode = b.themeMode)
        }
    }

    private fun offline(reason: String) = _state.update { it.copy(phase = AppPhase.Offline(reason), isWorking = false) }

    /** 离线页重试:再走一遍准入与选网关。 */
    fun retry() {
        // The saved code takes precedence over whatever is in the text field.
        val code = auth.loadPersistedCode() ?: _state.value.platformCode.trim()
        // The counter goes null to 1 to 2 and so on, and is reset to null by a successful open.
        _state.update { it.copy(codeRetryAttempt = (it.codeRetryAttempt ?: 0) + 1) }
        scope.launch { open(code) }
    }

    /** 换站:断开、清会话、忘掉平台码与设备证书,回到输码。 */
    fun logout() {
        // Cancels any pairing first so an approval cannot re-open the site after the user leaves.
        cancelPairLogin()
        onSignOut()
        scope.launch {
            // Clearing the session and forgetting the code run on IO before the state resets, so
            // EnterCode never shows while old credentials remain.
            withContext(Dispatchers.IO) {
                auth.clearSession()
                auth.forgetCode()
            }
            // With gateway cleared, a later signOut falls back to EnterCode instead of Login.
            gateway = null
            _state.update {
                signedOut(it).copy(phase = AppPhase.EnterCode, platformCode = "", siteName = "", siteNameEn = "",
                    branding = null, logoBytes = null, codeRetryAttempt = null)
            }
        }
    }

    /** 登出:断开并清会话,保留平台码,回到登录。 */
    fun signOut() {
        onSignOut()
        // Unlike logout, the session is cleared on the caller's thread.
        auth.clearSession()
        // Phase goes to Login only if a gateway is known from a prior open; otherwise it goes to
        // EnterCode.
        _state.update { signedOut(it).copy(phase = if (gateway != null) AppPhase.Login else AppPhase.EnterCode) }
    }

    /**
     * Keeps the username, platform code and all prefs; resets only account data, the password and
     * transient UI such as probes and the log unlock.
     */
    private fun signedOut(s: UiState) = s.copy(
        isWorking = false, password = "", subscription = null, nodes = emptyList(), autoNodeTag = null,
        groupTags = emptyList(), unreadNotices = false, pendingRegionDownload = null, siteProbes = emptyList(),
        logUnlocked = false,
    )

    // ---- 登录 / 注册 / 找回密码 ----

    fun setUsername(value: String) = _state.update { it.copy(username = value) }
    fun setPassword(value: String) = _state.update { it.copy(password = value) }

    fun login() {
        val s = _state.value
        // Without a gateway, login, register, forgot and sendCode all return silently.
        val gw = gateway ?: return
        // The username must be non-blank, but the password only non-empty, so an all-space
        // password is still sent.
        if (s.isWorking || s.username.isBlank() || s.password.isEmpty()) return
        scope.launch {
            working(true)
            // The username is trimmed and the password is sent exactly as typed.
            auth.login(gw, code(), s.username.trim(), s.password)
                .onSuccess { signedIn() }
                .onFailure { fail(it, "登录失败") }
        }
    }

    private suspend fun signedIn() {
        // 重新认证:本机若被踢过,内核借此换新设备钥匙。
        withContext(Dispatchers.IO) { auth.onReauthenticated() }
        // All three password fields are cleared, whichever form was used.
        _state.update { it.copy(password = "", regPassword = "", fgPassword = "") }
        enterDashboard()
    }

    fun goRegister() = _state.update { it.copy(phase = AppPhase.Register, emailRegistered = false) }
    fun goForgot() = _state.update { it.copy(phase = AppPhase.Forgot) }
    /**
     * Also clears isWorking in case the user backs out during a request.
     */
    fun backToLogin() = _state.update { it.copy(phase = AppPhase.Login, isWorking = false) }

    fun backToCode() {
        // Leaves any running pairing, so a later approval cannot pull the UI back into the site.
        cancelPairLogin()
        _state.update { it.copy(phase = AppPhase.EnterCode, isWorking = false) }
    }

    fun setRegEmail(value: String) = _state.update { it.copy(regEmail = value) }
    fun setRegEmailCode(value: String) = _state.update { it.copy(regEmailCode = value) }
    fun setRegPassword(value: String) = _state.update { it.copy(regPassword = value) }
    fun setRegInvite(value: String) = _state.update { it.copy(regInvite = value) }
    fun sendRegisterCode() = sendCode(_state.value.regEmail, "register")

    fun submitRegister() {
        val s = _state.value
        val gw = gateway ?: return
        if (s.isWorking || s.regEmail.isBlank() || s.regPassword.isEmpty() || s.regEmailCode.isBlank()) return
        scope.launch {
            working(true)
            // A blank invite code becomes null.
            auth.register(gw, code(), s.regEmail.trim(), s.regPassword, s.regEmailCode.trim(), s.regInvite.trim().ifEmpty { null })
                .onSuccess { signedIn() }
                .onFailure { e ->
                    // 邮箱已注册:提示去登录。
                    if ((e as? GatewayClient.ApiException)?.status == 409) _state.update { it.copy(emailRegistered = true, isWorking = false) }
                    else fail(e, "注册失败")
                }
        }
    }

    fun dismissEmailRegistered() = _state.update { it.copy(emailRegistered = false) }

    fun goLoginFromRegistered() =
        _state.update { it.copy(emailRegistered = false, phase = AppPhase.Login, username = it.regEmail.trim()) }

    fun setFgEmail(value: String) = _state.update { it.copy(fgEmail = value) }
    fun setFgEmailCode(value: String) = _state.update { it.copy(fgEmailCode = value) }
    fun setFgPassword(value: String) = _state.update { it.copy(fgPassword = value) }
    fun sendForgotCode() = sendCode(_state.value.fgEmail, "forgot")

    fun submitForgot() {
        val s = _state.value
        val gw = gateway ?: return
        if (s.isWorking || s.fgEmail.isBlank() || s.fgPassword.isEmpty() || s.fgEmailCode.isBlank()) return
        scope.launch {
            working(true)
            auth.forgot(gw, s.fgEmail.trim(), s.fgEmailCode.trim(), s.fgPassword)
                .onSuccess {
                    // Uses the snapshot s taken before launch, so later edits to the email field
                    // do not change the prefilled username.
                    _state.update { it.copy(phase = AppPhase.Login, username = s.fgEmail.trim(), fgPassword = "", isWorking = false) }
                    toast("密码已重置,请登录")
                }
                .onFailure { fail(it, "重置失败") }
        }
    }

    private fun sendCode(email: String, scene: String) {
        val gw = gateway ?: return
        // A blank email is ignored; no busy flag is set here, although a failure still clears
        // isWorking through fail.
        if (email.isBlank()) return
        scope.launch {
            auth.sendEmailCode(gw, email.trim(), scene)
                .onSuccess { toast("验证码已发送") }
                .onFailure { fail(it, "验证码发送失败") }
        }
    }

    // ---- 扫码登录 ----

    /** 开一个配对会话并轮询;手机端批准后采用其会话进入仪表盘。 */
    fun startPairLogin() {
        // Starting again cancels the previous pairing, so only one poll loop runs at a time.
        pairingJob?.cancel()
        pairingJob = scope.launch {
            _state.update { it.copy(pairingStatus = PairingStatus.Starting, pairingQrPayload = null, pairingMessage = null) }
            try {
                val client = auth.pairingClient()
                val pairing = client.start()
                _state.update { it.copy(pairingStatus = PairingStatus.Waiting, pairingQrPayload = pairing.qr) }
                while (true) {
                    // The first poll comes 2 s after start, and polling only stops on expired,
                    // approved, an error or cancellation.
                    delay(PAIRING_POLL_MS)
                    val s = client.poll(pairing.id)
                    if (s.status == "expired") {
                        _state.update { it.copy(pairingStatus = PairingStatus.Failed, pairingMessage = "二维码已过期") }
                        return@launch
                    }
                    // An approved status missing any of code, token or subToken is treated as
                    // still waiting, and polling continues.
                    if (s.status == "approved" && s.code != null && s.token != null && s.subToken != null) {
                        _state.update { it.copy(pairingStatus = PairingStatus.Approved) }
                        // The adopted session is persisted on IO before the site is opened.
                        withContext(Dispatchers.IO) { auth.adoptSession(s.code, s.token, s.subToken) }
                        // 扫码页随即离开界面并取消本协程,故在外层打开站点。
                        scope.launch { open(s.code) }
                        return@launch
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so cancelPairLogin leaves the status as is instead of
                // showing Failed.
                throw e
            } catch (_: Exception) {
                // Any other error, including a failed start, ends the pairing with a generic
                // failure message.
                _state.update { it.copy(pairingStatus = PairingStatus.Failed, pairingMessage = "配对失败") }
            }
        }
    }

    fun cancelPairLogin() {
        pairingJob?.cancel()
        pairingJob = null
    }

    // ---- 仪表盘 ----

    private suspend fun enterDashboard() {
        // The phase switches first so the dashboard shows at once; the account and then nodes load
        // in sequence.
        _state.update { it.copy(phase = AppPhase.Dashboard, isWorking = false) }
        loadAccount()
        loadNodes()
    }

    fun refreshAccount() {
        scope.launch { loadAccount() }
    }

    private suspend fun loadAccount() {
        val sub = auth.fetchSubscription()
        // A failed fetch (null) keeps the previous subscription, while the clock value is
        // refreshed anyway.
        _state.update { it.copy(subscription = sub ?: it.subscription, nowEpochSeconds = auth.nowEpochSeconds()) }
    }

    fun reloadNodes() {
        scope.launch { loadNodes() }
    }

    private suspend fun loadNodes() {
        _state.update { it.copy(nodesLoading = true) }
        try {
            val list = auth.fetchNodeList(libboxVersion)
            if (list == null) {
                toastError("加载节点失败,请重试")
            } else {
                _state.update { s ->
                    s.copy(nodes = list.nodes, autoNodeTag = list.autoTag, groupTags = list.groupTags,
                        selectedNodeTag = s.selectedNodeTag?.takeIf { t -> t == list.autoTag || list.nodes.any { it.tag == t } } ?: list.autoTag)
                }
                // Labels load only after a node list arrives; a null result keeps the old labels.
                auth.loadNodeTags(langTag())?.let { tags -> _state.update { it.copy(nodeTagLabels = tags.labels) } }
            }
        } catch (e: DeviceUnusableException) {
            toastError(e.message ?: "加载节点失败,请重试")
        } catch (e: GatewayUnreachableException) {
            // Goes to the offline page and marks the gateways unreachable, so retry picks a
            // gateway again.
            enterOfflineRetry("无法连接服务器，请稍后重试")
        } finally {
            // Runs for every outcome, including exceptions not caught above.
            _state.update { it.copy(nodesLoading = false) }
        }
    }

    /** 选节点:记下;连接中即时切换。 */
    fun selectNode(tag: String) {
        _state.update { it.copy(selectedNodeTag = tag) }
        // The choice is saved even when the tunnel is off; a live switch needs a group, and with
        // no group tags nothing is sent.
        savePrefs()
        val s = _state.value
        if (s.tunnel == TunnelStatus.On) s.groupTags.firstOrNull()?.let { tunnel.selectOutbound(it, tag) }
    }

    /** 经内核测各节点延迟。 */
    fun speedTest() {
        scope.launch {
            // Uses a 3000 ms timeout without ICMP; a null result means the probe failed as a
            // whole.
            val ms = auth.probeLatencies(PROBE_TIMEOUT_MS, icmp = false)
            if (ms == null) toastError("测速失败,请重试") else _state.update { it.copy(latencies = it.latencies + ms) }
        }
    }

    /** 规则 → 全局 → 直连 → 规则;连接中即重载。 */
    fun cycleRoutingMode() {
        // Moves to the next enum constant and wraps: the last mode goes back to the first.
        _state.update { it.copy(routingMode = RoutingMode.entries[(it.routingMode.ordinal + 1) % RoutingMode.entries.size]) }
        savePrefs()
        if (_state.value.tunnel == TunnelStatus.On) onReload()
    }

    /** 规则模式下所选地区的分流;其规则集不全时为 null(不带地区分流连接)。 */
    fun effectiveRegionRouting(): RegionRouting? =
        regionRoutingFor(_state.value.region).takeIf { r -> ruleSets.usableTags().containsAll(r.allTags) }

    /** 规则模式下生效的自定义规则。 */
    fun applicableCustomRules(): List<CustomRule> =
        if (_state.value.routingMode == RoutingMode.Rule) _state.value.customRules.filter { it.value.isNotBlank() } else emptyList()

    /** 规则模式下所选地区缺规则集时返回该地区,否则 null。 */
    fun autoRegionNeedingDownload(): String? {
        val s = _state.value
        return s.region.takeIf { s.routingMode == RoutingMode.Rule && effectiveRegionRouting() == null }
    }

    /** 规则模式用哪一地区的规则集分流;连接中即重载。 */
    fun setRegion(code: String) {
        // The code is normalized, so " CN " is stored as "cn".
        _state.update { it.copy(region = code.trim().lowercase()) }
        savePrefs()
        if (_state.value.tunnel == TunnelStatus.On) onReload()
    }

    fun requestRegionDownload(region: String) = _state.update { it.copy(pendingRegionDownload = region) }
    fun dismissRegionDownload() = _state.update { it.copy(pendingRegionDownload = null) }

    /** 把地区的规则集加入规则库并下载缺的,成功后执行 [then]。 */
    fun downloadRegionThen(region: String, then: () -> Unit) {
        // The prompt closes first, so a second tap cannot start a parallel download.
        dismissRegionDownload()
        scope.launch {
            ruleSets.addCountry(region)
            // The region's geosite entry is added with an empty URL, relying on the default prefix
            // URL.
            ruleSets.addGeosite(region, "")
            val s = _state.value
            // Only missing tags are fetched; all stops at the first failed download, and then()
            // runs on the scope's background thread.
            val ok = regionRoutingFor(region).allTags.filterNot { it in ruleSets.usableTags() }
                .all { ruleSets.download(it, s.ruleSetSource, s.ruleSetMirror) {} }
            if (ok) then() else toastError("规则集下载失败,请稍后重试")
        }
    }

    fun clearTrafficRecord() {
        _state.update { it.copy(trafficRecord = emptyList()) }
        savePrefs()
    }

    /** 一次连接结束:把其累计流量记入当天。 */
    private fun recordTraffic() {
        // With no snapshot there is nothing to record.
        val t = _state.value.traffic ?: return
        val today = LocalDate.now().toString()
        _state.update { s ->
            val day = s.trafficRecord.firstOrNull { it.date == today } ?: TrafficDay(today, 0, 0)
            // Totals are added to today's entry: a day at 100 up and 200 down plus totals of 50
            // and 70 becomes 150 and 270.
            val updated = day.copy(uplink = day.uplink + t.uplinkTotal, downlink = day.downlink + t.downlinkTotal)
            // Today moves to the front and the list keeps the first 30 entries; traffic is cleared
            // so the same session is never counted twice.
            s.copy(trafficRecord = (listOf(updated) + s.trafficRecord.filter { it.date != today }).take(TRAFFIC_DAYS), traffic = null)
        }
        savePrefs()
    }

    fun deleteAccount(password: String) {
        scope.launch {
            // No busy flag is set here; success signs out with the session cleared.
            auth.deleteAccount(password, langTag())
                .onSuccess {
                    signOut()
                    toast("账号已删除")
                }
                .onFailure { fail(it, "删除失败") }
        }
    }

    suspend fun pluginTicket(): String? = auth.uiTicket()

    suspend fun panelTicket(): PanelTicket? = auth.panelTicket()

    // ---- 公告 ----

    /** 拉公告摘要:未读角标;新的重要公告弹一次。[force] = false 时一分钟内不重复拉。 */
    suspend fun refreshNoticeSummary(force: Boolean) {
        val now = System.currentTimeMillis()
        // The timestamp is set before fetching, so a failed fetch also suppresses non-forced
        // retries for 60 s; a call 30 s later returns early.
        if (!force && now - noticeRefreshedAtMs < NOTICE_REFRESH_MS) return
        noticeRefreshedAtMs = now
        // A Failed or unexpected summary leaves the badge and notice untouched.
        val summary = auth.noticeSummary() as? NoticeSummary.Loaded ?: return
        latestNoticeAt = summary.latestAt
        // Unread when the newest notice is later than the seen point; with nothing seen yet, any
        // latestAt above 0 counts.
        _state.update { it.copy(unreadNotices = summary.latestAt > (auth.noticeSeenAt() ?: 0)) }
        val important = summary.important ?: return
        // Each distinct important text pops up once; the last shown text persists across restarts.
        if (kvStore.getString(K_IMPORTANT_SHOWN) != important) {
            kvStore.putString(K_IMPORTANT_SHOWN, important)
            setImportantNotice(important, ToastKind.Info)
        }
    }

    fun markNoticesSeen() {
        // With no known latest notice, the current time is used as the seen point.
        auth.setNoticeSeenAt(latestNoticeAt.takeIf { it > 0 } ?: auth.nowEpochSeconds())
        _state.update { it.copy(unreadNotices = false) }
    }

    // ---- 站点探测 ----

    fun canProbeSites(): Boolean = _state.value.phase == AppPhase.Dashboard

    fun probeSite(host: String) {
        val h = host.trim().takeIf { it.isNotEmpty() } ?: return
        // A repeated host is replaced and moved to the end with a null outcome, which marks it
        // pending.
        _state.update { s -> s.copy(siteProbes = s.siteProbes.filter { it.host != h } + SiteProbe(h, null)) }
        scope.launch {
            val outcome = siteProber.probe(h)
            // The result is matched by host, so a probe finishing after clearSiteProbes is
            // dropped.
            _state.update { s -> s.copy(siteProbes = s.siteProbes.map { if (it.host == h) SiteProbe(h, outcome) else it }) }
        }
    }

    fun probeAllSites() = PROBE_SITES.forEach(::probeSite)

    fun clearSiteProbes() = _state.update { it.copy(siteProbes = emptyList()) }

    // ---- 更新 ----

    fun setUpdateChannel(channels: List<String>, build: Int) {
        updateChannels = channels
        appBuild = build
    }

    /** 进入界面时检查一次更新;有新版才弹窗。 */
    suspend fun updateCheckEffect() {
        if (updateChecked) return
        updateChecked = true
        checkUpdate(manual = false)
    }

    /** 手动检查:结果(含已是最新 / 检查失败)都给提示。 */
    fun checkForUpdate() {
        scope.launch { checkUpdate(manual = true) }
    }

    private suspend fun checkUpdate(manual: Boolean) {
        val result = auth.checkUpdate(updateChannels, appBuild, langTag())
        // An available update always shows its dialog, even for the automatic check.
        if (result is UpdateState.Available) {
            val downloaded = updater.isDownloaded(result.url, result.size, result.sha256)
            _state.update {
                it.copy(updateState = result, updateMinimized = false, updateCanInstall = true, updateDownloaded = downloaded)
            }
        } else if (manual) {
            // A manual check also shows up-to-date or failed results with a toast tick; an
            // automatic one ignores them.
            _state.update { it.copy(updateState = result, toastTick = it.toastTick + 1) }
        }
    }

    /** 按测速排好的源依次下载,较慢的源让位给下一个;最后一个源不设速度下限。 */
    fun downloadAndInstallUpdate() {
        val a = _state.value.updateState as? UpdateState.Available ?: return
        // Guards against starting a second parallel download.
        if (_state.value.updateDownloading) return
        _state.update { it.copy(updateDownloading = true, updateProgress = 0f) }
        scope.launch {
            val sources = auth.rankUpdateSources(listOf(a.url) + a.mirrors, a.size)
            var result: Result<Unit> = Result.failure(IllegalStateException("没有可用的下载源"))
            for ((i, src) in sources.withIndex()) {
                // With three ranked sources, the first two run with the 64 KiB speed floor and the
                // trailing flag true, while the last runs with no floor and the flag false.
                val last = i == sources.lastIndex
                result = updater.downloadAndInstall(src, a.size, a.sha256, { p -> _state.update { it.copy(updateProgress = p) } },
                    false, if (last) null else MIN_UPDATE_SPEED, !last)
                if (result.isSuccess) {
                    // Records the source that succeeded, and the loop stops.
                    auth.noteUpdateSourceWinner(src)
                    break
                }
            }
            // With no sources the placeholder failure stays and its message is shown.
            _state.update { it.copy(updateDownloading = false, updateDownloaded = result.isSuccess) }
            result.onFailure { fail(it, "更新下载失败") }
        }
    }

    fun installDownloadedUpdate() {
        val a = _state.value.updateState as? UpdateState.Available ?: return
        scope.launch { updater.installDownloaded(a.url, a.size, a.sha256).onFailure { fail(it, "无法启动安装程序") } }
    }

    fun minimizeUpdate() = _state.update { it.copy(updateMinimized = true) }
    fun restoreUpdate() = _state.update { it.copy(updateMinimized = false) }
    fun dismissUpdate() = _state.update { it.copy(updateState = null, updateMinimized = false) }

    // ---- 提示与内核事件 ----

    fun setTunnelError(msg: String?) = _state.update { it.copy(tunnelError = msg) }

    /** 隧道错误横幅停留一会儿后消失。 */
    suspend fun tunnelErrorEffect() {
        // The banner stays 6 s before it is cleared.
        delay(TUNNEL_ERROR_MS)
        setTunnelError(null)
    }

    fun setImportantNotice(message: String, kind: ToastKind = ToastKind.Warning) =
        _state.update { it.copy(importantNotice = message, importantNoticeKind = kind) }

    fun dismissImportantNotice() = _state.update { it.copy(importantNotice = null) }

    fun dismissNotice() = _state.update { it.copy(notice = null, errorMessage = null) }

    /** 内核报设备名额已满:登出并告知。 */
    fun handleDeviceLimitTerminal() {
        // Signs out first, then shows the error notice, which signedOut does not clear.
        signOut()
        setImportantNotice("设备已达上限,请在其他设备退出登录后重试", ToastKind.Error)
    }

    /** 网关不可达:进入离线页,重试时重新选网关;连接途中的,恢复后再请求连接。 */
    fun enterOfflineRetry(message: String, isConnectPhase: Boolean = false) {
        auth.noteGatewaysUnreachable()
        // The flag only gets set here; open clears it after the next successful Ready.
        if (isConnectPhase) reconnectAfterRetry = true
        offline(message)
    }

    // ---- 设置 ----

    /** 改设置并记下;改到交给内核的选项且正连接时重载(逐字输入时等输入停下再重载)。 */
    fun changeSettings(transform: (UiState) -> UiState) {
        val before = _state.value
        _state.update(transform)
        savePrefs()
        // A reload is needed only if the tunnel was On before the change and a core-relevant
        // option actually changed.
        if (before.tunnel == TunnelStatus.On && connectionOptions(before) != connectionOptions(_state.value)) {
            reloadJob?.cancel()
            // Each change within 800 ms cancels the pending reload, so typing a URL triggers one
            // reload after the last keystroke.
            reloadJob = scope.launch {
                delay(RELOAD_DEBOUNCE_MS)
                onReload()
            }
        }
    }

    /**
     * Options are compared as a list, so adding a core-relevant setting means adding it here too.
     */
    private fun connectionOptions(s: UiState): List<Any?> = listOf(
        s.routingMode, s.region, s.customRules, s.urlTestUrl, s.urlTestTolerance, s.dns, s.tunStack, s.multiplexEnabled,
        s.ipv6Enabled, s.frontProxy, s.lanShareEnabled, s.lanSharePort, s.logRunning, s.logLevel,
    )

    /** 日志页解锁:密码经网关校验。 */
    fun unlockLogs(password: String) {
        scope.launch {
            when (auth.verifyLogPassword(password)) {
                LogVerifyResult.Ok -> _state.update { it.copy(logUnlocked = true) }
                LogVerifyResult.WrongPassword -> toastError("密码错误")
                LogVerifyResult.Unreachable -> toastError("无法连接服务器，请稍后重试")
            }
        }
    }

    /** 把规则集与国家库的现状读进界面状态。 */
    fun refreshGeoData() = _state.update {
        // Built-in candidates come first, so distinctBy keeps the built-in entry when a code
        // appears in both.
        it.copy(
            ruleSetLibrary = ruleSets.libraryList(), ruleSetBuiltins = ruleSets.builtinList(),
            regionCandidates = (ruleSets.regionCandidates(library = false) + ruleSets.regionCandidates(library = true)).distinctBy { c -> c.code },
            catalogGeosites = ruleSets.catalogGeositeTags(), geoStatus = geo.statusLabel, geoFileInfo = geo.fileInfo(),
            geoSourceUrl = geo.sourceUrl,
        )
    }

    fun addCountryRuleSet(code: String) {
        // A blank code is ignored, but the view is refreshed anyway.
        code.trim().takeIf { it.isNotEmpty() }?.let(ruleSets::addCountry)
        refreshGeoData()
    }

    fun addGeositeRuleSet(name: String, url: String) {
        ruleSets.addGeosite(name, url)
        refreshGeoData()
    }

    fun removeRuleSet(tag: String) {
        ruleSets.removeRuleSet(tag)
        refreshGeoData()
    }

    fun downloadRuleSet(tag: String) = geoJob {
        val s = _state.value
        if (!ruleSets.download(tag, s.ruleSetSource, s.ruleSetMirror) {}) toastError("规则集下载失败,请稍后重试")
    }

    fun updateRuleSetLibrary() = geoJob {
        val s = _state.value
        // Reports how many tags were updated; failures are only reflected in the count.
        toast("已更新 %d 个规则集".format(ruleSets.updateLibrary(s.ruleSetSource, s.ruleSetMirror).size))
    }

    fun fetchRuleSetCatalog(url: String) = geoJob {
        if (!ruleSets.fetchCatalog(url)) toastError("规则集目录获取失败")
    }

    fun updateGeoDatabase(url: String) = geoJob {
        geo.update(url).onFailure { fail(it, "国家库更新失败") }
    }

    fun removeGeoDatabase() {
        geo.remove()
        refreshGeoData()
    }

    private fun geoJob(block: suspend () -> Unit) {
        // The busy flag is set synchronously; the finally block refreshes the data and clears it
        // even if the block throws.
        _state.update { it.copy(geoBusy = true) }
        scope.launch {
            try {
                block()
            } finally {
                refreshGeoData()
                _state.update { it.copy(geoBusy = false) }
            }
        }
    }

    // ---- 内部 ----

    private fun code(): String = auth.platformCode() ?: _state.value.platformCode.trim()

    /**
     * Resolves the chosen language against the system locale tag.
     */
    private fun langTag(): String = resolveLocaleTag(_state.value.language.tag, Locale.getDefault().toLanguageTag())

    private fun working(on: Boolean) = _state.update { it.copy(isWorking = on) }

    /**
     * Notice and error are mutually exclusive, and the tick bump lets the UI show a repeated
     * identical message again.
     */
    private fun toast(message: String) = _state.update { it.copy(notice = message, errorMessage = null, toastTick = it.toastTick + 1) }

    private fun toastError(message: String) =
        _state.update { it.copy(errorMessage = message, notice = null, toastTick = it.toastTick + 1) }

    private fun fail(e: Throwable, fallback: String) {
        working(false)
        // A null or blank exception message falls back to the action-specific text.
        toastError(e.message?.takeIf { it.isNotBlank() } ?: fallback)
    }

    /** 记住的用户选择。 */
    @Serializable
    private data class Prefs(
        val language: Language = Language.System,
        val appearance: Appearance = Appearance.System,
        val routingMode: RoutingMode = RoutingMode.Rule,
        val region: String = "cn",
        val customRules: List<CustomRule> = emptyList(),
        val selectedNodeTag: String? = null,
        val urlTestUrl: String = UiState.DEFAULT_URL_TEST,
        val urlTestTolerance: Int = 50,
        val dns: DnsSettings? = null,
        val tunStack: TunStack = TunStack.Mixed,
        val multiplexEnabled: Boolean = false,
        val ipv6Enabled: Boolean = false,
        val frontProxy: FrontProxy = FrontProxy(),
        val lanShareEnabled: Boolean = false,
        val lanSharePort: Int = 7890,
        val logLevel: String = "info",
        val ruleSetSource: GeoDownloadSource = GeoDownloadSource.Direct,
        val ruleSetMirror: String = "",
        val trafficRecord: List<TrafficDay> = emptyList(),
    )

    private fun loadPrefs(initial: UiState): UiState {
        /**
         * A missing or undecodable entry falls back to defaults; unknown keys are ignored, and
         * absent fields take their declared defaults.
         */
        val p = kvStore.getString(K_PREFS)?.let { runCatching { json.decodeFromString(Prefs.serializer(), it) }.getOrNull() } ?: Prefs()
        return initial.copy(
            language = p.language, appearance = p.appearance, routingMode = p.routingMode, region = p.region,
            customRules = p.customRules, selectedNodeTag = p.selectedNodeTag, urlTestUrl = p.urlTestUrl,
            urlTestTolerance = p.urlTestTolerance, dns = p.dns ?: initial.dns, tunStack = p.tunStack,
            multiplexEnabled = p.multiplexEnabled, ipv6Enabled = p.ipv6Enabled, frontProxy = p.frontProxy,
            lanShareEnabled = p.lanShareEnabled, lanSharePort = p.lanSharePort, logLevel = p.logLevel,
            ruleSetSource = p.ruleSetSource, ruleSetMirror = p.ruleSetMirror, trafficRecord = p.trafficRecord,
        )
    }

    private fun savePrefs() {
        val s = _state.value
        // Arguments are positional and must follow the field order of Prefs; a new pref must also
        // be added in loadPrefs.
        val p = Prefs(
            s.language, s.appearance, s.routingMode, s.region, s.customRules, s.selectedNodeTag, s.urlTestUrl,
            s.urlTestTolerance, s.dns, s.tunStack, s.multiplexEnabled, s.ipv6Enabled, s.frontProxy, s.lanShareEnabled,
            s.lanSharePort, s.logLevel, s.ruleSetSource, s.ruleSetMirror, s.trafficRecord,
        )
        kvStore.putString(K_PREFS, json.encodeToString(Prefs.serializer(), p))
    }

    private companion object {
        /**
         * Unknown keys are ignored, so prefs saved with extra fields still load.
         */
        val json = Json { ignoreUnknownKeys = true }
        const val K_PREFS = "anynetgo.uiPrefs"
        const val K_IMPORTANT_SHOWN = "anynetgo.importantNoticeShown"
        const val PAIRING_POLL_MS = 2_000L
        const val PROBE_TIMEOUT_MS = 3_000
        const val NOTICE_REFRESH_MS = 60_000L
        const val TUNNEL_ERROR_MS = 6_000L
        const val RELOAD_DEBOUNCE_MS = 800L
        const val TRAFFIC_DAYS = 30
        /**
         * 64 × 1024 = 65536, passed as the speed floor for every source except the last.
         */
        const val MIN_UPDATE_SPEED = 64L * 1024
        /**
         * probeAllSites probes these hosts one by one through probeSite.
         */
        val PROBE_SITES = listOf("www.google.com", "www.youtube.com", "github.com", "www.wikipedia.org")
    }
}
