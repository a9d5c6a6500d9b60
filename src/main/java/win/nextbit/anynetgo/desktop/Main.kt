/*
 * Starts the desktop app. Windows-only uninstall and MSI-upgrade modes are handled first, then
 * only one running instance is allowed, and finally the Compose application is built. Inside it, a
 * key-value store, rule-set store, proxy state, tunnel controller and auth service are each
 * created once and wired into an AppViewModel. The view model's connect and reload hooks both lead
 * to applyConfig, which checks for other VPNs, makes sure the platform helper is current, picks a
 * system-proxy port and sends a wire request to the controller. The tray toggle and the window's
 * force action share one Mutex, so at most one such operation starts at a time. Quitting removes
 * the tray icons and waits for the tunnel to reach Off before exiting.
 */
package win.nextbit.anynetgo.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import java.awt.SystemTray
import java.io.File
import javax.swing.JOptionPane
import kotlin.system.exitProcess
import win.nextbit.anynetgo.shared.config.ConfigOptions
import win.nextbit.anynetgo.shared.config.DnsSettings
import win.nextbit.anynetgo.shared.geo.GeoRuleSetStore
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.net.AppUserAgent
import win.nextbit.anynetgo.shared.presentation.AppPhase
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.RoutingMode
import win.nextbit.anynetgo.shared.presentation.ToastKind
import win.nextbit.anynetgo.shared.presentation.resolveLocaleTag
import win.nextbit.anynetgo.ui.i18n.localizedSiteName
import win.nextbit.anynetgo.ui.i18n.rememberI18nLoaded

private const val CORE_VERSION = "1.13.13"

const val APP_VERSION = "1.5.0"
/**
 * The build number serves as the expected Windows service payload version, as the bar the
 * installed macOS helper version must reach, as the build passed to setUpdateChannel, and as the
 * key string given to createRuleSetStore.
 */
const val APP_BUILD = 31

/**
 * The --uninstall and --upgrade-msi modes return before SingleInstance.acquire is called, so they
 * run even while another instance holds the lock, and they never open a window.
 */
fun main(args: Array<String>) {
    DesktopDiag.applyGate()
    if (isWindows() && args.contains("--uninstall")) {
        WindowsUninstall.runUninstall()
        return
    }
    if (isWindows() && args.contains("--upgrade-msi")) {
        runUpgradeFromMsi(args)
        return
    }
    val acquired = SingleInstance.acquire(desktopBaseDir())
    if (!acquired) {
        // Another instance holds the lock: pass the launch code on to it and stop here.
        val token = args.firstOrNull()?.trim()?.takeIf { it.isNotBlank() }
        // If the running instance cannot be signalled, a dialog tells the user to open it from the
        // tray. Either way this process returns without starting the UI.
        if (!SingleInstance.signalExisting(desktopBaseDir(), token)) {
            JOptionPane.showMessageDialog(
                null,
                "AnyNetGo 已经在运行了。\n请从系统托盘（右下角）打开主界面。",
                "AnyNetGo",
                JOptionPane.INFORMATION_MESSAGE,
            )
        }
        return
    }
    RenderGate.apply(desktopBaseDir())
    application {
        val scope = rememberCoroutineScope()
        val baseDir = remember { desktopBaseDir() }
        // The same kvStore, backed by prefs.properties in the base directory, is shared by the
        // rule-set store, proxy state, auth service, geo store and view model, so all of them read
        // and write one settings file.
        val kvStore = remember { DesktopKeyValueStore(File(baseDir, "prefs.properties")) }
        val geoRuleSets = remember { createRuleSetStore(baseDir, kvStore, "$APP_BUILD") }
        val proxyState = remember { DesktopProxyState(kvStore) }
        val controller = remember {
            // The proxy mode is read through a lambda at each call rather than captured now, so
            // later changes to proxyState are seen by the controller.
            currentPlatform.createTunnelController(
                systemProxyMode = { proxyState.isSystemProxy() },
            )
        }
        val auth = remember {
            // The auth service does no network work of its own for node listing, node probing or
            // dropping the device certificate; it calls back into the controller through these
            // three lambdas.
            DesktopAuthService(
                kvStore,
                baseDir,
                { gws, token, onWorkingGateway -> listAuthNodes(controller, gws, token, onWorkingGateway) },
                { gws, token, icmp -> probeAuthNodes(controller, gws, token, icmp) },
                { reauth -> dropDeviceCert(controller, reauth) },
            )
        }
        val vm = remember {
            AppViewModel(
                tunnel = controller,
                auth = auth,
                intents = DesktopShortcutCreator,
                kvStore = kvStore,
                geo = DesktopGeoStore(baseDir, kvStore),
                ruleSets = DesktopRuleSetCatalog(geoRuleSets, File(baseDir, "cache")),
                updater = DesktopUpdateInstaller(baseDir),
                domesticMode = DnsSettings.DomesticMode.TEMPLATE,
                siteProber = DesktopSiteProber {
                    // Probe through the local proxy port only while the tunnel is up.
                    proxyState.activePort.value.takeIf {
                        // activePort is 0 in TUN mode and after sign-out, so in those cases the
                        // prober also gets null.
                        it > 0 && controller.status.value == TunnelStatus.On
                    }
                },
            ).also { viewModel ->
                viewModel.libboxVersion = CORE_VERSION
                viewModel.setUpdateChannel(currentPlatform.updateChannels, APP_BUILD)
                viewModel.appVersion = "$APP_VERSION ($APP_BUILD)"
                // Connect and reload share applyConfig. With reload=true, the Windows other-VPN
                // check and the macOS helper check are skipped, and the request goes to
                // reloadSecure instead of connectSecure.
                viewModel.onRequestConnect = {
                    applyConfig(scope, viewModel, controller, proxyState, auth, geoRuleSets, reload = false)
                }
                viewModel.onReload = {
                    applyConfig(scope, viewModel, controller, proxyState, auth, geoRuleSets, reload = true)
                }
                // The port is reset to 0 so that siteProber stops handing out the old proxy port.
                viewModel.onSignOut = {
                    println("[Auth] 登出")
                    controller.disconnect()
                    proxyState.activePort.value = 0
                }
                controller.onError = { msg ->
                    println("[Tunnel] 连接失败: $msg")
                    if (viewModel.state.value.phase == AppPhase.Login) {
                        println("[Tunnel] 已在登录页 → 不弹通用横幅(终态提示已给)")
                    } else {
                        viewModel.setTunnelError(msg)
                    }
                }
                // A reason starting with "limit" selects the device-limit text; any other reason
                // gets the generic "device signed out" text. Both cases sign out first.
                controller.onDeviceRevoked = { reason ->
                    println("[Auth] 设备被踢(reason=$reason)→ 登出")
                    viewModel.signOut()
                    viewModel.setImportantNotice(
                        if (reason.startsWith("limit")) "您的设备已达到上限" else "设备已退出",
                        ToastKind.Error,
                    )
                }
                controller.onSessionExpired = {
                    println("[Auth] 登录已过期 → 登出")
                    viewModel.signOut()
                    viewModel.setImportantNotice(
                        OneShotExit.terminalMessage(OneShotExit.Failure.SessionExpired)!!,
                        ToastKind.Error,
                    )
                }
                controller.onDeviceLimit = { viewModel.handleDeviceLimitTerminal() }
                controller.onNoDeviceKey = {
                    viewModel.setImportantNotice(
                        OneShotExit.terminalMessage(OneShotExit.Failure.NoDeviceKey)!!,
                        ToastKind.Error,
                    )
                }
                controller.onGatewayUnreachable = { detail ->
                    System.err.println("[connect] 网关候选表上没有可用的网关:$detail")
                    viewModel.enterOfflineRetry("无法连接服务器，请稍后重试", isConnectPhase = true)
                }
                // The token is parsed exactly as at the single-instance check, so a code forwarded
                // to a running instance and a code used at a fresh start are the same string.
                val launchToken = args.firstOrNull()?.trim()?.takeIf { it.isNotBlank() }
                if (launchToken != null) viewModel.resumeWithCode(launchToken) else viewModel.start()
            }
        }
        val state by vm.state.collectAsState()
        val trayName = localizedSiteName(state).ifBlank { "AnyNetGo" }
        val logo = rememberRoundedLogoPainter(state.logoBytes)
        // Until the i18n resources are loaded, the tray uses zh-Hans. After that, the locale is
        // resolved from the chosen language tag and the system locale.
        val trayLocale = if (rememberI18nLoaded()) {
            resolveLocaleTag(state.language.tag, Locale.current.toLanguageTag())
        } else {
            "zh-Hans"
        }
        // The state object itself, not just its value, goes to the activation listener, so a
        // signal from a second launch can show the window again.
        val windowVisibleState = remember { mutableStateOf(true) }
        var windowVisible by windowVisibleState
        LaunchedEffect(Unit) {
            startActivationListener(baseDir, scope, vm, windowVisibleState)
        }
        val opLock = remember { Mutex() }
        // tryLock makes a click during a running operation a no-op instead of queueing it. The
        // held lock is passed to forceConnect, and this lambda never unlocks it.
        val force: () -> Unit = remember(opLock, scope, vm, controller, proxyState, auth, geoRuleSets) {
            {
                if (opLock.tryLock()) {
                    scope.launch {
                        forceConnect(scope, vm, controller, proxyState, auth, geoRuleSets, opLock)
                    }
                }
            }
        }
        // Uses the same lock as force, so a tray toggle and a window force-connect cannot start at
        // the same time.
        val toggle: () -> Unit = remember(opLock, scope, vm, controller, proxyState, auth, geoRuleSets) {
            {
                if (opLock.tryLock()) {
                    scope.launch {
                        toggleConnect(vm, controller, proxyState, scope,
                            auth, geoRuleSets, opLock)
                    }
                }
            }
        }
        // These startup effects are keyed on Unit, so each runs once for the life of the
        // application composition.
        LaunchedEffect(Unit) { RefreshStatusAction(controller)() }
        LaunchedEffect(Unit) { InitAnalyticsAction(kvStore)() }
        LaunchedEffect(Unit) { DesktopDiag.reportStartup() }
        LaunchedEffect(Unit) { ProxyWatchAction(controller, proxyState)() }
        // getSystemTray throws where no system tray is supported; runCatching swallows that so
        // quitting goes on. If the tunnel is not Off, the calling thread blocks until
        // awaitDisconnectOff returns. Only then is the exit action supplied by the caller run.
        val quitCleanly: (() -> Unit) -> Unit = remember(this, controller) {
            { exit ->
                runCatching {
                    val tray = SystemTray.getSystemTray()
                    tray.trayIcons.forEach(tray::remove)
                }
                // Bring the tunnel down before the process goes away.
                if (controller.status.value != TunnelStatus.Off) {
                    runBlocking { awaitDisconnectOff(controller) }
                }
                exit()
            }
        }
        LaunchedEffect(Unit) { installQuitHandler(quitCleanly) }
        DesktopTray(
            brand = trayName,
            logoBytes = state.logoBytes,
            connected = state.tunnel == TunnelStatus.On,
            locale = trayLocale,
            onShow = { windowVisible = true },
            onToggleConnect = toggle,
            onQuit = { quitCleanly { exitApplication() } },
        )
        // Closing the window only hides it and the app stays in the tray. Quitting goes through
        // the tray Quit item or the installed quit handler, both of which use quitCleanly.
        Window(
            onCloseRequest = { windowVisible = false },
            visible = windowVisible,
            state = rememberWindowState(
                position = WindowPosition(Alignment.Center),
                size = DpSize(720.dp, 680.dp),
            ),
            title = trayName,
            icon = logo ?: painterResource("app-icon.png"),
        ) {
            MainWindowContent(
                vm = vm,
                proxyState = proxyState,
                toggle = toggle,
                force = force,
                opLock = opLock,
                scope = scope,
                controller = controller,
                auth = auth,
                geo = geoRuleSets,
                state = state,
            )
        }
    }
}

/**
 * Cancelled and Failed both set a tunnel error and return Aborted, which makes applyConfig stop.
 * Reinstalled makes applyConfig reset the controller's transport.
 */
private suspend fun ensureWinServiceCurrent(viewModel: AppViewModel): WinServiceState =
    when (WindowsService.ensureServiceCurrent(expectedPayloadVersion = APP_BUILD)) {
        WindowsService.Result.Ready -> WinServiceState.Current
        WindowsService.Result.Reinstalled -> WinServiceState.Reinstalled
        WindowsService.Result.Cancelled -> {
            viewModel.setTunnelError("需要管理员权限才能连接 TUN(已取消)")
            WinServiceState.Aborted
        }
        WindowsService.Result.Failed -> {
            viewModel.setTunnelError("AnyNetGo 服务安装/更新失败,请重试")
            WinServiceState.Aborted
        }
    }

internal suspend fun ensureMacHelperCurrent(viewModel: AppViewModel): HelperState {
    // With no daemon path there is nothing to install, so the helper counts as current.
    val bin = MacDaemon.daemonPath() ?: return HelperState.Current
    val stale = withContext(Dispatchers.IO) {
        // A helper is stale if it is not installed, if its version cannot be read, or if its
        // number is below APP_BUILD. A Dev helper is never stale. For example, installed 30 with
        // build 31 triggers a reinstall, while 31 or 32 does not.
        if (!MacHelperInstall.isInstalled()) return@withContext true
        when (val v = MacHelperInstall.installedVersion()) {
            MacHelperInstall.HelperVer.Dev -> false
            is MacHelperInstall.HelperVer.Num -> v.version < APP_BUILD
            is MacHelperInstall.HelperVer.Unreadable -> {
                System.err.println(
                    "[MacHelperInstall] 读不出已装 helper 的版本(${v.why})→ 按需重装")
                true
            }
        }
    }
    if (!stale) return HelperState.Current
    val r = withContext(Dispatchers.IO) { MacHelperInstall.install(bin) }
    // Any result other than Installed aborts. Cancelled gets the admin-rights text; every other
    // failure gets the generic install-failed text.
    if (r != MacHelperInstall.Result.Installed) {
        viewModel.setTunnelError(if (r == MacHelperInstall.Result.Cancelled)
            "需要管理员权限才能连接 TUN(已取消)" else "AnyNetGo 助手安装/更新失败,请重试")
        return HelperState.Aborted
    }
    // Waits for the helper's socket before reporting Reinstalled, after which applyConfig resets
    // the controller's transport.
    withContext(Dispatchers.IO) { MacHelperInstall.awaitSocketReady() }
    return HelperState.Reinstalled
}

internal fun applyConfig(
    scope: CoroutineScope,
    vm: AppViewModel,
    controller: DesktopTunnelController,
    proxyState: DesktopProxyState,
    auth: DesktopAuthService,
    geoRuleSets: GeoRuleSetStore,
    reload: Boolean,
) {
    // Returns at once; all checks and the connect or reload request run in the launched coroutine,
    // and each early return only ends that coroutine.
    scope.launch {
        vm.setTunnelError(null)
        // The state is read once here, so changes made while the IO checks suspend do not reach
        // the options built below.
        val s = vm.state.value
        val systemProxy = proxyState.isSystemProxy()
        vm.dismissImportantNotice()
        if (systemProxy) {
            // In system-proxy mode another global VPN only produces a notice and the connect
            // continues. macOS shows it as a Warning; other systems show it as Info.
            val otherVpn = withContext(Dispatchers.IO) { hasOtherGlobalVpn() }
            if (otherVpn) {
                if (isMacOS()) {
                    vm.setImportantNotice(
                        "检测到其它全局 VPN 正在运行。系统代理在这类全隧道 VPN 下会被应用绕过、无法生效，请改用 TUN 模式。",
                        ToastKind.Warning,
                    )
                } else {
                    vm.setImportantNotice(
                        "检测到其它全局 VPN，开启后会走另外的 VPN 隧道网络，如不能访问请关闭另一个全局 VPN。",
                        ToastKind.Info,
                    )
                }
            }
        }
        // In TUN mode on Windows, another VPN blocks a fresh connect, with the notice as the only
        // result. A reload skips this check.
        if (isWindows() && !systemProxy && !reload) {
            val other = withContext(Dispatchers.IO) { hasOtherVpnForTun() }
            if (other) {
                vm.setImportantNotice(
                    "检测到其它全局 VPN 正在运行，无法启动 TUN，请关闭其它全局 VPN 后，再次使用 TUN 模式启动，或改用系统代理模式。",
                )
                return@launch
            }
        }
        // Unlike the macOS helper check, the Windows service check also runs on reload.
        if (isWindows() && !systemProxy) {
            when (ensureWinServiceCurrent(vm)) {
                WinServiceState.Aborted -> return@launch
                WinServiceState.Reinstalled -> controller.resetTransport()
                WinServiceState.Current -> Unit
            }
        }
        if (isMacOS() && !systemProxy && !reload) {
            when (ensureMacHelperCurrent(vm)) {
                HelperState.Aborted -> return@launch
                HelperState.Reinstalled -> controller.resetTransport()
                HelperState.Current -> Unit
            }
        }
        val base = auth.gatewayBase()
        val candidates = auth.gatewayCandidates()
        val token = auth.currentSession()?.token
        // A missing gateway or session ends the attempt with only a stderr line, and no error
        // reaches the UI.
        if (base == null || token == null) {
            System.err.println("[applyConfig] aborted: no session/gateway (reload=$reload, systemProxy=$systemProxy)")
            return@launch
        }
        val sysPort = if (systemProxy) {
            pickSystemProxyPort(
                active = proxyState.activePort.value,
                connectionAlive = !(reload || controller.status.value != TunnelStatus.Off),
            )
        } else {
            0
        }
        // The chosen port is stored before the request is sent, replacing any earlier value,
        // including with 0.
        proxyState.activePort.value = sysPort
        val opts = ConfigOptions(
            selectedNodeTag = s.selectedNodeTag?.takeIf { it != s.autoNodeTag },
            region = if (s.routingMode == RoutingMode.Rule) vm.effectiveRegionRouting() else null,
            customRules = vm.applicableCustomRules(),
            localRuleSets = geoRuleSets.allRuleSetFiles(),
            urlTestUrl = s.urlTestUrl,
            dns = s.dns.toDnsOptions(forceDohServer = s.operatorForceDohServer.takeIf { it.isNotBlank() }),
            tunStack = s.tunStack,
            urlTestToleranceMs = s.urlTestTolerance,
            multiplexEnabled = s.multiplexEnabled,
            ipv6Enabled = s.ipv6Enabled,
            frontProxy = s.frontProxy,
            lanSharePort = if (s.lanShareEnabled) s.lanSharePort else 0,
            systemProxyPort = sysPort,
            logLevel = if (s.logUnlocked && s.logRunning) s.logLevel else null,
        ).toWire()
        val req = WireRequest(
            options = opts,
            gateway = base,
            gateways = candidates,
            token = token,
            ua = AppUserAgent.value,
            deadlineMs = KernelContract.deadlineMs(candidates.size),
        )
        println("[applyConfig] ${if (reload) "reloadSecure" else "connectSecure"} systemProxy=$systemProxy port=$sysPort")
        if (reload) controller.reloadSecure(req) else controller.connectSecure(req)
    }
}

private fun runUpgradeFromMsi(args: Array<String>) {
    // main only calls this when the flag is present, so indexOf is at least 0. If the flag is the
    // last argument, getOrNull gives null and the path becomes empty.
    val pathStr = args.getOrNull(args.indexOf("--upgrade-msi") + 1)?.trim() ?: ""
    val pkg = File(pathStr)
    if (pathStr.isNotEmpty() && pkg.isFile) {
        val proceed = JOptionPane.showConfirmDialog(
            null,
            "检测到本机已安装 AnyNetGo。\n是否先卸载旧版本，再安装这个安装包？",
            "AnyNetGo",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
        ) == JOptionPane.YES_OPTION
        // Declining the dialog exits before anything is uninstalled or installed.
        if (!proceed) exitProcess(1602)
        // A valid package exits with 1602 when handOff succeeds and with 0 when it fails. Declining
        // the dialog also exits with 1602, so 0 only ever comes from this call or from an invalid
        // path.
        exitProcess(if (WindowsUpgrade.handOff(pkg)) 1602 else 0)
    }
    // An empty path, or one that is not an existing file, is logged and the process exits without
    // any dialog.
    System.err.println("[upgrade-msi] 包路径无效: '$pathStr'")
    exitProcess(0)
}
