/*
 * Defines the immutable screen state and the small enums and helpers around it. UiState is one
 * data class with a default for every field, so a new instance starts in the Resuming phase with
 * empty lists and the tunnel off. Changes are made by copying it. resolveDark and resolveLocaleTag
 * turn the stored choices into concrete values: whether to draw dark, and which of the two
 * supported language tags to use.
 */
package win.nextbit.anynetgo.shared.presentation

import kotlinx.serialization.Serializable
import win.nextbit.anynetgo.shared.config.CustomRule
import win.nextbit.anynetgo.shared.config.DnsSettings
import win.nextbit.anynetgo.shared.config.FrontProxy
import win.nextbit.anynetgo.shared.config.SingBoxNode
import win.nextbit.anynetgo.shared.config.TunStack
import win.nextbit.anynetgo.shared.gateway.Subscription
import win.nextbit.anynetgo.shared.model.TrafficStats
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.net.SiteReachability
import win.nextbit.anynetgo.shared.update.UpdateState

/** 界面所处的阶段。 */
sealed interface AppPhase {
    /**
     * Default phase of a new UiState, used before anything else is decided.
     */
    object Resuming : AppPhase
    object EnterCode : AppPhase
    object Login : AppPhase
    object Register : AppPhase
    object Forgot : AppPhase
    object Dashboard : AppPhase
    /**
     * Only Locked and Offline carry data, a reason string for display.
     */
    data class Locked(val reason: String) : AppPhase
    data class Offline(val reason: String) : AppPhase
}

/**
 * Progress of QR pairing, kept in UiState.pairingStatus next to the QR payload and message.
 */
enum class PairingStatus { Idle, Starting, Waiting, Approved, Failed }

/**
 * Severity of a toast; UiState.importantNoticeKind defaults to Warning.
 */
enum class ToastKind { Error, Warning, Info, Success }

/**
 * Stored in UiState.routingMode, where Rule is the default.
 */
enum class RoutingMode { Rule, Global, Direct }

/** 界面语言;[tag] 为 system 时跟随系统。 */
enum class Language(val tag: String) { System("system"), ZhHans("zh-Hans"), English("en") }

/** 用户选的外观。 */
enum class Appearance { System, Light, Dark }

/** 运营方品牌给的默认明暗。 */
enum class ThemeMode { Auto, Light, Dark }

/** 外观为跟随时先看品牌默认,再看系统。 */
fun resolveDark(appearance: Appearance, themeMode: ThemeMode, systemDark: Boolean): Boolean = when (appearance) {
    // An explicit Light or Dark choice by the user wins over both the branding default and the
    // system setting.
    Appearance.Light -> false
    Appearance.Dark -> true
    // The branding themeMode matters only when the user follows the system. System with Dark gives
    // true even on a light system, and only Auto defers to systemDark.
    Appearance.System -> when (themeMode) {
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
        ThemeMode.Auto -> systemDark
    }
}

/** 界面实际用的语言标签:zh-Hans 或 en;跟随系统时中文系统用 zh-Hans,其余用 en。 */
fun resolveLocaleTag(tag: String, systemTag: String): String {
    // The System tag is swapped for the platform tag first, and any other tag is used as given.
    val t = if (tag == Language.System.tag) systemTag else tag
    // Any tag starting with zh maps to zh-Hans, so zh-TW or zh-Hant also give zh-Hans. Everything
    // else, including en-US, fr or an unknown value, gives en.
    return if (t.startsWith("zh")) Language.ZhHans.tag else Language.English.tag
}

/** 一天的流量记录(字节)。 */
@Serializable
data class TrafficDay(val date: String, val uplink: Long, val downlink: Long)

/** 一个站点的可达性探测:null = 探测中。 */
data class SiteProbe(val host: String, val outcome: SiteReachability.Outcome?)

/** 界面状态,由 [AppViewModel] 唯一地产生。 */
data class UiState(
    val phase: AppPhase = AppPhase.Resuming,
    val isWorking: Boolean = false,
    val errorMessage: String? = null,
    val notice: String? = null,
    val toastTick: Int = 0,
    val importantNotice: String? = null,
    val importantNoticeKind: ToastKind = ToastKind.Warning,
    val tunnelError: String? = null,
    val codeRetryAttempt: Int? = null,
    // 站点与品牌
    val platformCode: String = "",
    val siteName: String = "",
    val siteNameEn: String = "",
    val logoBytes: ByteArray? = null,
    val branding: TenantBranding? = null,
    val operatorForceDohServer: String = "",
    val themeMode: ThemeMode = ThemeMode.Auto,
    // 登录、注册、找回密码、扫码
    val username: String = "",
    val password: String = "",
    val regEmail: String = "",
    val regEmailCode: String = "",
    val regPassword: String = "",
    val regInvite: String = "",
    val emailRegistered: Boolean = false,
    val fgEmail: String = "",
    val fgEmailCode: String = "",
    val fgPassword: String = "",
    val pairingStatus: PairingStatus = PairingStatus.Idle,
    val pairingQrPayload: String? = null,
    val pairingMessage: String? = null,
    // 隧道
    val tunnel: TunnelStatus = TunnelStatus.Off,
    val connectedSeconds: Long = 0,
    val traffic: TrafficStats? = null,
    val logs: List<String> = emptyList(),
    // 节点
    val nodes: List<SingBoxNode> = emptyList(),
    val autoNodeTag: String? = null,
    val groupTags: List<String> = emptyList(),
    val selectedNodeTag: String? = null,
    val latencies: Map<String, Int> = emptyMap(),
    val nodeTagLabels: Map<String, String> = emptyMap(),
    val nodesLoading: Boolean = false,
    // 账号与公告
    val subscription: Subscription? = null,
    val nowEpochSeconds: Long = 0,
    val unreadNotices: Boolean = false,
    val trafficRecord: List<TrafficDay> = emptyList(),
    val siteProbes: List<SiteProbe> = emptyList(),
    // 分流
    val routingMode: RoutingMode = RoutingMode.Rule,
    val region: String = "cn",
    val customRules: List<CustomRule> = emptyList(),
    val pendingRegionDownload: String? = null,
    val ruleSetSource: GeoDownloadSource = GeoDownloadSource.Direct,
    val ruleSetMirror: String = "",
    val ruleSetLibrary: List<RuleSetInfo> = emptyList(),
    val ruleSetBuiltins: List<RuleSetInfo> = emptyList(),
    val regionCandidates: List<RegionCandidate> = emptyList(),
    val catalogGeosites: List<String> = emptyList(),
    val geoStatus: String = "",
    val geoFileInfo: GeoFileInfo? = null,
    val geoSourceUrl: String = "",
    val geoBusy: Boolean = false,
    // 更新
    val appVersion: String = "",
    val updateState: UpdateState? = null,
    val updateMinimized: Boolean = false,
    val updateDownloading: Boolean = false,
    val updateProgress: Float = 0f,
    val updateCanInstall: Boolean = false,
    val updateDownloaded: Boolean = false,
    // 设置
    val language: Language = Language.System,
    val appearance: Appearance = Appearance.System,
    val urlTestUrl: String = DEFAULT_URL_TEST,
    val urlTestTolerance: Int = 50,
    val dns: DnsSettings = DnsSettings(),
    val tunStack: TunStack = TunStack.Mixed,
    val multiplexEnabled: Boolean = false,
    val ipv6Enabled: Boolean = false,
    val frontProxy: FrontProxy = FrontProxy(),
    val lanShareEnabled: Boolean = false,
    val lanSharePort: Int = 7890,
    val logUnlocked: Boolean = false,
    val logRunning: Boolean = false,
    val logLevel: String = "info",
) {
    companion object {
        /**
         * Default for urlTestUrl, a public endpoint that answers with an empty 204 response.
         */
        const val DEFAULT_URL_TEST = "https://www.gstatic.com/generate_204"
    }
}
