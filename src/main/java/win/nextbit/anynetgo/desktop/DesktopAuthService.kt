/*
 * Implements the shared authentication service for the desktop app by combining an access gate,
 * gateway selection, gateway API calls and kernel callbacks around shared Ktor clients. The usual
 * order is resolveAccess, which stores the platform code, then prepare, which sets base and the
 * ordered gateway list; session-bound calls return null or a failure value until base is set. The
 * session is read lazily from a file store, kept in cachedSession, and written through persist on
 * login, register and adoptSession. Gateway health is shared state: a call that succeeds on
 * another candidate moves it to the front, while noteGatewaysUnreachable marks the whole list as
 * dead so the next prepare skips it. Update checks and source ranking read operator manifest URLs
 * that prepare and refreshAppConfig record from app_config.
 */
package win.nextbit.anynetgo.desktop

import io.ktor.client.call.body
import io.ktor.client.request.get
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import win.nextbit.anynetgo.shared.apicenter.AccessGate
import win.nextbit.anynetgo.shared.apicenter.ApiCenterClient
import win.nextbit.anynetgo.shared.apicenter.ApiCenterResolver
import win.nextbit.anynetgo.shared.apicenter.ApiConstants
import win.nextbit.anynetgo.shared.apicenter.ApiStore
import win.nextbit.anynetgo.shared.apicenter.EndpointSelector
import win.nextbit.anynetgo.shared.apicenter.GatewayEndpointResolver
import win.nextbit.anynetgo.shared.config.NodeTagsResult
import win.nextbit.anynetgo.shared.gateway.EncryptedConfigEnvelope
import win.nextbit.anynetgo.shared.gateway.GatewayClient
import win.nextbit.anynetgo.shared.gateway.NoticeSummary
import win.nextbit.anynetgo.shared.gateway.PanelTicket
import win.nextbit.anynetgo.shared.gateway.Session
import win.nextbit.anynetgo.shared.gateway.Subscription
import win.nextbit.anynetgo.shared.pairing.PairingClient
import win.nextbit.anynetgo.shared.presentation.AccessOutcome
import win.nextbit.anynetgo.shared.presentation.AuthService
import win.nextbit.anynetgo.shared.presentation.LogVerifyResult
import win.nextbit.anynetgo.shared.presentation.NodeListData
import win.nextbit.anynetgo.shared.presentation.PrepareOutcome
import win.nextbit.anynetgo.shared.presentation.TenantBranding
import win.nextbit.anynetgo.shared.store.AppConfigStore
import win.nextbit.anynetgo.shared.store.KeyValueStore
import win.nextbit.anynetgo.shared.store.toTenantBranding
import win.nextbit.anynetgo.shared.update.SourceSelector
import win.nextbit.anynetgo.shared.update.UpdateState
import win.nextbit.anynetgo.shared.update.VersionChecker

/**
 * AuthService 的桌面实现:Ktor 客户端 + 文件会话([DesktopSessionStore])。
 *
 * 内核相关操作(节点列表/测速/清设备证书)经构造参数注入。
 */
class DesktopAuthService(
    private val prefs: KeyValueStore,
    private val filesDir: File,
    /** 内核节点列表:`(网关候选, token, 可用网关回调) -> 节点列表或 null`。 */
    private val kernelListNodes: suspend (
        gatewayCandidates: List<String>,
        sessionToken: String,
        onWorkingGateway: (String) -> Unit,
    ) -> NodeListData?,
    /** 内核测速:`(网关候选, token, icmp) -> 各节点延迟或 null`。 */
    private val kernelProbe: suspend (
        gatewayCandidates: List<String>,
        sessionToken: String,
        icmp: Boolean,
    ) -> Map<String, Int>?,
    /** 清设备证书;参数 = 是否为重新认证,成功 = true。 */
    internal val kernelDropDeviceCert: suspend (reauth: Boolean) -> Boolean,
) : AuthService {

    /**
     * Shared by the gate, the resolver, the pairing client, gateway calls, update checks and icon
     * downloads; only register, forgot and sendEmailCode use the other client.
     */
    private val http = createDesktopHttpClient()
    /** 非幂等请求(注册/重置密码/发验证码)专用 client。 */
    private val httpNonIdempotent = createDesktopHttpClient(false)

    /**
     * Backs the gate's ApiStore and is the file clearConfigCache deletes.
     */
    private val apiCacheFile = File(filesDir, "apicenter_cache.json")
    private val apiCenterResolver = ApiCenterResolver(http, prefs)
    private val appConfigStore = AppConfigStore(prefs)
    private val CLIENT = "anynetgo-desktop"
    /**
     * Any non-Windows host reports the "macos" family to the API center.
     */
    private val gate = AccessGate(
        ApiCenterClient(http, apiCenterResolver = apiCenterResolver,
            osFamily = if (isWindows()) "windows" else "macos"),
        ApiStore(DesktopApiCacheStorage(apiCacheFile)),
    )
    private val sessionStore = DesktopSessionStore(filesDir)

    /**
     * Null means either not yet loaded or logged out; each session-bound method falls back to
     * sessionStore.load and caches what it finds.
     */
    private var cachedSession: Session? = null
    /**
     * Stays null until ready runs, so every gateway call before a successful prepare
     * short-circuits.
     */
    private var base: String? = null
    /** 当次选中的网关 + 其余候选(选中者在前)。 */
    private var gateways: List<String> = emptyList()

    /** 已被证伪不可用的网关候选;prepare 时先排除。 */
    @Volatile private var provenDead: Set<String> = emptySet()

    /** 最近一次请求配置/节点列表时的内核版本。 */
    @Volatile private var lastCoreVersion: String = "?"

    private val pairingClient = PairingClient(http, apiCenterResolver = apiCenterResolver)

    /**
     * Logo cache is per platform code; for example " AB-c1 " becomes "abc1", giving
     * site_logo-abc1, while a missing code or one with only symbols gives site_logo-default.
     */
    private fun logoFile(): File {
        val code = prefs.getString(CODE_KEY)
            ?.trim()
            ?.lowercase()
            ?.filter { it.isLetterOrDigit() } // 仅安全字符进文件名(防路径穿越 + Win 非法字符)
            ?.ifEmpty { null }
            ?: "default"
        return File(filesDir, "site_logo-$code")
    }

    /** 当前候选全部不可达:全部记为已证伪。 */
    override fun noteGatewaysUnreachable() {
        // Replaces the set rather than adding to it; with no list it falls back to base alone, and
        // if both are absent the set becomes empty, so prepare treats nothing as dead.
        provenDead = gateways.ifEmpty { listOfNotNull(base) }.toSet()
    }

    /** 把确认可用的网关移到候选首位并设为当前网关。 */
    override fun noteWorkingGateway(working: String) {
        val table = gateways
        // Only reorders when the gateway is already a candidate and not already first, so an
        // unknown address never becomes base; for example [A,B,C] with C working becomes [C,A,B]
        // with base C.
        if (working in table && table.firstOrNull() != working) {
            gateways = listOf(working) + table.filter { it != working }
            base = working
        }
    }

    /**
     * Epoch seconds, the unit used by the gate and by nowEpochSeconds.
     */
    private fun now(): Long = System.currentTimeMillis() / 1000

    /** 同 runCatching,但取消异常照常抛出,不当作失败。 */
    private inline fun <T> runCatchingCancellable(block: () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }

    // ---- 门闸 ----

    /** 先用新鲜缓存的判定,否则实时评估;放行时记下平台码。 */
    override suspend fun resolveAccess(code: String): AccessOutcome {
        // A fresh cached decision avoids a network round trip; only when none exists is the code
        // evaluated live.
        val decision = gate.freshCachedDecision(code, now()) ?: gate.evaluate(code, now())
        return when (decision) {
            is AccessGate.Decision.Unreachable -> AccessOutcome.Unreachable(decision.reason)
            is AccessGate.Decision.Blocked -> AccessOutcome.Blocked(decision.reason)
            is AccessGate.Decision.Allowed -> {
                // The code is stored only on Allowed, so a blocked or unreachable result leaves
                // the previously stored code in place; the API list falls back to empty when the
                // gate has no result.
                prefs.putString(CODE_KEY, code)
                AccessOutcome.Allowed(gate.result?.apis ?: emptyList())
            }
        }
    }

    /** 选网关并刷新品牌,返回 [PrepareOutcome]:
     *   - 先在展开后的候选中(排除 [provenDead])选可达者;
     *   - 失败则用已存平台码重新评估门闸,被拒则返回其原因;
     *   - 候选有变时再选一次;最后才回落到已证伪的候选。 */
    override suspend fun prepare(apis: List<String>): PrepareOutcome {
        // Read once so every filter below uses the same set, even if another call changes the
        // field while this one is suspended.
        val dead = provenDead
        if (dead.isNotEmpty()) {
            println("[AnyNetGo] prepare:先排除 ${dead.size} 个已证伪的网关候选")
        }
        // These are the APIs the caller already had, so they may be outdated compared with a new
        // gate evaluation.
        val staleExpanded = GatewayEndpointResolver(http).expand(apis)
        selectReachable(staleExpanded.filterNot { it in dead })?.let { return ready(it, staleExpanded) }
        val code = prefs.getString(CODE_KEY)
            ?: return PrepareOutcome.Failed("无法连接服务器，请稍后重试")
        // An exception here becomes null and is treated like an allowed decision: the code
        // continues with whatever gate.result holds.
        val decision = runCatchingCancellable { gate.evaluate(code, now()) }.getOrNull()
        val verdict = decision?.deniedReason
        // Only a decision carrying a denial reason ends prepare early, and its transient flag is
        // passed on.
        if (decision != null && verdict != null) return PrepareOutcome.Failed(verdict, decision.isTransient)
        val fresh = GatewayEndpointResolver(http).expand(gate.result?.apis ?: emptyList())
        // Compared as sets so a mere reordering of the same candidates does not trigger a second
        // probe.
        if (fresh.toSet() != staleExpanded.toSet()) {
            selectReachable(fresh.filterNot { it in dead })?.let { return ready(it, fresh) }
        }
        val fallbackPool = fresh.ifEmpty { staleExpanded }
        // With no dead candidates every candidate has already been probed, so there is nothing
        // left to fall back to.
        if (dead.isEmpty()) return PrepareOutcome.Failed("无法连接服务器，请稍后重试", transient = true)
        // Example: dead = {A}, pool = [A,B] and B failed above, so only A is probed here as a last
        // resort.
        selectReachable(fallbackPool.filter { it in dead })?.let {
            println("[AnyNetGo] prepare:其余候选都不可用,回落到已证伪的 $it")
            return ready(it, fallbackPool)
        }
        return PrepareOutcome.Failed("无法连接服务器，请稍后重试", transient = true)
    }

    /** 重新拉取 app_config;仅在配置有更新时返回新品牌,否则 null。 */
    override suspend fun refreshAppConfig(): TenantBranding? {
        val b = base ?: return null
        val raw = runCatchingCancellable { GatewayClient(http, b, failover = false, clientName = CLIENT).fetchAppConfigJson() }.getOrNull() ?: return null
        // The stored config for the current code is merged with the new JSON; when fresh is false
        // nothing changed, so branding and manifest URLs are left untouched.
        val (merged, fresh) = appConfigStore.resolve(prefs.getString(CODE_KEY), raw)
        if (!fresh) return null
        rememberOperatorManifestUrls(merged?.update?.manifestUrls)
        return merged.toTenantBranding()
    }

    /** 选出可达网关;全失败或异常 = null。 */
    private suspend fun selectReachable(pool: List<String>): String? =
        runCatchingCancellable { EndpointSelector(http).select(pool) }.getOrNull()

    /** 记下选中网关与候选顺序,拉取 app_config 并返回就绪结果。 */
    private suspend fun ready(selected: String, expanded: List<String>): PrepareOutcome {
        base = selected
        // The selected gateway leads and the others keep their expanded order, which is the order
        // failover and noteWorkingGateway rely on.
        gateways = listOf(selected) + expanded.filter { it != selected }
        provenDead = emptySet() // 重新开始证伪记录
        // A failed fetch passes null to resolve, which still yields merged branding, so prepare
        // reports Ready even when app_config could not be loaded.
        val raw = runCatchingCancellable { GatewayClient(http, selected, failover = false, clientName = CLIENT).fetchAppConfigJson() }.getOrNull()
        val (merged, fresh) = appConfigStore.resolve(prefs.getString(CODE_KEY), raw)
        if (fresh) rememberOperatorManifestUrls(merged?.update?.manifestUrls)
        return PrepareOutcome.Ready(selected, merged.toTenantBranding())
    }

    /** 记下运营方配置的更新清单地址(只收 http/https);空则删除,回落内置地址。每行一个 URL。 */
    private fun rememberOperatorManifestUrls(urls: List<String>?) {
        val clean = urls.orEmpty().map(String::trim)
            .filter { it.startsWith("https://") || it.startsWith("http://") }
        if (clean.isEmpty()) prefs.remove(UPDATE_MANIFEST_URLS_KEY)
        else prefs.putString(UPDATE_MANIFEST_URLS_KEY, clean.joinToString("\n"))
    }

    /** 运营方更新源;无 = emptyList → [checkUpdate] 走 [ApiConstants.VERSION_MANIFEST_URLS]。 */
    private fun operatorManifestUrls(): List<String> =
        prefs.getString(UPDATE_MANIFEST_URLS_KEY)?.lineSequence()
            ?.map(String::trim)?.filter(String::isNotEmpty)?.toList() ?: emptyList()

    /** 对更新源排序:命中近期赢家直接置首,否则实测排序;失败按原顺序。 */
    override suspend fun rankUpdateSources(candidates: List<String>, expectSize: Long): List<String> {
        // Fewer than two candidates leave nothing to rank.
        if (candidates.size < 2) return candidates
        // Milliseconds here, unlike now(), matching what rememberWinner stores.
        val now = System.currentTimeMillis()
        SourceSelector.freshWinner(prefs, candidates, now)?.let { w ->
            System.err.println("[DesktopAuthService] 选源:命中上次赢家,零探测 —— $w")
            // The remembered winner leads and the rest keep their original order.
            return listOf(w) + candidates.filter { it != w }
        }
        return runCatchingCancellable {
            // coroutineScope gives rank a scope for its probes and does not return until all of
            // them finish.
            coroutineScope {
                val (ranked, samples) = SourceSelector.rank(this, http, candidates, expectSize, 4)
                System.err.println("[DesktopAuthService] 选源实测:${samples.joinToString(" | ")}")
                ranked
            }
        }.getOrElse { t ->
            System.err.println("[DesktopAuthService] 选源失败,按原顺序下载:${t::class.simpleName}")
            // Any failure, including inside rank, falls back to the caller's order.
            candidates
        }
    }

    /** 记下本次下载成功的更新源。 */
    override fun noteUpdateSourceWinner(url: String) {
        SourceSelector.rememberWinner(prefs, url, System.currentTimeMillis())
    }

    // ---- App 配置 / 加密配置 ----

    override suspend fun fetchSingBoxConfig(coreVersion: String): String? = null

    /** 拉取加密配置信封;无网关、未登录或请求失败 → null。 */
    suspend fun fetchConfigEnvelope(coreVersion: String): EncryptedConfigEnvelope? {
        // lastCoreVersion is recorded only once both a gateway and a session exist.
        val b = base ?: return null
        // The session is loaded from disk once and then cached in cachedSession. The same pattern
        // repeats in the methods below.
        val s = cachedSession ?: sessionStore.load()?.also { cachedSession = it } ?: return null
        lastCoreVersion = coreVersion
        return runCatchingCancellable {
            // Candidates and the callback allow failover; a gateway that answers is moved to the
            // front for later calls.
            GatewayClient(http, b, gatewayCandidates = gateways, onWorkingGateway = ::noteWorkingGateway)
                .fetchConfigEnvelope(s, coreVersion)
        }.getOrNull()
    }

    /** 内核数据源所需的网关候选与会话 token;未就绪或未登录 → null。 */
    private fun kernelSource(): Pair<List<String>, String>? {
        // Readiness is judged by base, while the list returned comes from gatewayCandidates with
        // its base fallback.
        if (gatewayBase() == null) return null
        val session = cachedSession ?: sessionStore.load()?.also { cachedSession = it } ?: return null
        return gatewayCandidates() to session.token
    }

    /** 当前选中的网关(无 = 未就绪)。 */
    fun gatewayBase(): String? = base
    /** 网关候选(选中者在前);为空时退回当前网关。 */
    fun gatewayCandidates(): List<String> = gateways.ifEmpty { base?.let(::listOf) ?: emptyList() }

    /** 经内核拉节点列表;未就绪 → null。 */
    override suspend fun fetchNodeList(coreVersion: String): NodeListData? {
        // Recorded before the readiness check, so the version is updated even when the call
        // returns null.
        lastCoreVersion = coreVersion
        val (gw, token) = kernelSource() ?: return null
        // The kernel reports a working gateway through this callback, reordering the candidate
        // list.
        return kernelListNodes(gw, token, ::noteWorkingGateway)
    }

    /** 经内核测节点延迟;未就绪 → null。timeoutMs 未使用。 */
    override suspend fun probeLatencies(timeoutMs: Int, icmp: Boolean): Map<String, Int>? {
        val (gw, token) = kernelSource() ?: return null
        // icmp is passed to the kernel as given.
        return kernelProbe(gw, token, icmp)
    }

    /** 拉订阅;无会话或失败 → null。 */
    override suspend fun fetchSubscription(): Subscription? {
        val b = base ?: return null
        val s = cachedSession ?: sessionStore.load()?.also { cachedSession = it } ?: return null
        return runCatchingCancellable {
            // Same failover pattern as the envelope fetch, with a null result on any failure.
            GatewayClient(http, b, gatewayCandidates = gateways, onWorkingGateway = ::noteWorkingGateway).fetchSubscription(s)
        }.getOrNull()
    }

    /** 换取一次性 UI 票据;失败 → null。 */
    override suspend fun uiTicket(): String? {
        val b = base ?: return null
        val s = cachedSession ?: sessionStore.load()?.also { cachedSession = it } ?: return null
        // Unlike the subscription call, this one also sends the client name.
        return runCatchingCancellable { GatewayClient(http, b, gatewayCandidates = gateways, onWorkingGateway = ::noteWorkingGateway, clientName = CLIENT).fetchUiTicket(s) }.getOrNull()
    }

    /** 公告摘要;无网关、未登录或失败 → Failed。 */
    override suspend fun noticeSummary(): NoticeSummary {
        val b = base ?: return NoticeSummary.Failed
        val s = cachedSession ?: sessionStore.load()?.also { cachedSession = it } ?: return NoticeSummary.Failed
        // Failover is off, so only the current base is tried; any exception maps to Failed.
        return runCatchingCancellable { GatewayClient(http, b, failover = false, clientName = CLIENT).fetchNoticeSummary(s) }
            .getOrDefault(NoticeSummary.Failed)
    }

    /** 面板票据;失败或未登录 → null。 */
    override suspend fun panelTicket(): PanelTicket? {
        val b = base ?: return null
        val s = cachedSession ?: sessionStore.load()?.also { cachedSession = it } ?: return null
        return runCatchingCancellable { GatewayClient(http, b, gatewayCandidates = gateways, onWorkingGateway = ::noteWorkingGateway).fetchPanelTicket(s) }.getOrNull()
    }

    /** 公告已读水位,按平台码分键存储。 */
    override fun noticeSeenAt(): Long? =
        noticeSeenKey()?.let { prefs.getString(it)?.toLongOrNull() }

    override fun setNoticeSeenAt(epochSeconds: Long) {
        // With no stored code the value is silently not saved.
        noticeSeenKey()?.let { prefs.putString(it, epochSeconds.toString()) }
    }

    /** 水位键 = `notice_seen.` + 归一化的平台码;无码 → null。 */
    private fun noticeSeenKey(): String? {
        // Only trimmed and lowercased, unlike logoFile, which also filters characters; for example
        // " Ab " gives "notice_seen.ab".
        val code = prefs.getString(CODE_KEY)?.trim()?.lowercase() ?: return null
        return code.ifEmpty { null }?.let { "notice_seen.$it" }
    }

    /** 节点标签;无会话或失败 → null。 */
    override suspend fun loadNodeTags(lang: String?): NodeTagsResult? {
        val b = base ?: return null
        val s = cachedSession ?: sessionStore.load()?.also { cachedSession = it } ?: return null
        return runCatchingCancellable {
            GatewayClient(http, b, gatewayCandidates = gateways, onWorkingGateway = ::noteWorkingGateway).fetchNodeTags(s, lang)
        }.getOrNull()
    }

    // ---- 升级 ----

    /** 优先用运营方更新源,结果未知时回落到内置地址;异常 → Unknown。 */
    override suspend fun checkUpdate(platforms: List<String>, build: Int, lang: String): UpdateState =
        runCatchingCancellable {
            // Any exception inside the block, including from the second check, turns the whole
            // result into Unknown.
            val checker = VersionChecker(http)
            val operator = operatorManifestUrls()
            // Operator sources are tried first and the built-in list is used only when they give
            // Unknown.
            if (operator.isNotEmpty()) {
                checker.check(platforms, build, operator, lang)
                    .takeIf { it != UpdateState.Unknown }
                    ?: checker.check(platforms, build, ApiConstants.VERSION_MANIFEST_URLS, lang)
            } else {
                // Without operator URLs the built-in manifests are checked directly.
                checker.check(platforms, build, ApiConstants.VERSION_MANIFEST_URLS, lang)
            }
        }.getOrDefault(UpdateState.Unknown)

    // ---- 日志密码校验:通过 → Ok,拒绝 → WrongPassword,无网关/会话或异常 → Unreachable。
    override suspend fun verifyLogPassword(password: String): LogVerifyResult {
        val b = base ?: return LogVerifyResult.Unreachable
        val s = cachedSession ?: sessionStore.load()?.also { cachedSession = it } ?: return LogVerifyResult.Unreachable
        return runCatchingCancellable {
            // A true reply maps to Ok and false to WrongPassword; an exception becomes
            // Unreachable.
            GatewayClient(http, b, failover = false).verifyLogPassword(s, password)
                .let { if (it) LogVerifyResult.Ok else LogVerifyResult.WrongPassword }
        }.getOrDefault(LogVerifyResult.Unreachable)
    }

    // ---- 删除账号:无网关或会话 → 失败;否则委托 GatewayClient.deleteAccount。
    override suspend fun deleteAccount(password: String, lang: String): Result<Unit> {
        // Missing base or session is reported as a failed Result rather than thrown.
        val b = base ?: return Result.failure(IllegalStateException("no gateway base"))
        val s = cachedSession ?: sessionStore.load()?.also { cachedSession = it } ?: return Result.failure(IllegalStateException("no session"))
        return runCatchingCancellable {
            GatewayClient(http, b, failover = false).deleteAccount(s, password, lang)
        }
    }

    override fun nowEpochSeconds(): Long = now()

    // ---- 会话 ----

    override suspend fun login(base: String, code: String, username: String, password: String): Result<Unit> =
        runCatchingCancellable {
            // Failover is off, so only the base the caller passes is used; the session is
            // persisted only if login returns without throwing.
            val session = GatewayClient(http, base, failover = false).login(username, password)
            persist(session, code, email = username)
        }

    override suspend fun register(base: String, code: String, email: String, password: String, emailCode: String, invite: String?): Result<Unit> =
        runCatchingCancellable {
            // Register goes through the non-idempotent client and persists its session like login
            // does.
            val session = GatewayClient(httpNonIdempotent, base, failover = false).register(email, password, emailCode, invite)
            persist(session, code, email)
        }

    override suspend fun forgot(base: String, email: String, emailCode: String, newPassword: String): Result<Unit> =
        // 非幂等 → 走 httpNonIdempotent
        runCatchingCancellable { GatewayClient(httpNonIdempotent, base, failover = false).forgotPassword(email, emailCode, newPassword) }

    override suspend fun sendEmailCode(base: String, email: String, scene: String): Result<Unit> =
        // 非幂等 → 走 httpNonIdempotent
        runCatchingCancellable { GatewayClient(httpNonIdempotent, base, failover = false).sendEmailCode(email, scene) }

    /**
     * Memory is updated before disk, and the code is stored last alongside the session.
     */
    private fun persist(session: Session, code: String, email: String) {
        cachedSession = session
        sessionStore.save(session)
        prefs.putString(CODE_KEY, code)
    }

    override fun loadPersistedCode(): String? = prefs.getString(CODE_KEY)

    override fun hasSession(): Boolean = currentSession() != null

    override fun clearSession() {
        // OneShotProc.preemptInFlight is called with a label before the in-memory and on-disk
        // session are cleared.
        OneShotProc.preemptInFlight("登出")
        cachedSession = null
        sessionStore.clear()
    }

    override fun forgetCode() {
        OneShotProc.preemptInFlight("换站")
        // The logo file is deleted before the code is removed, because logoFile derives its name
        // from the stored code; after removal it would point at site_logo-default.
        dropDeviceCert() // 换站:清设备证书
        runCatching { logoFile().delete() }
        prefs.remove(CODE_KEY)
    }

    override fun clearConfigCache() {
        // 删除门闸缓存文件;删不掉则忽略
        runCatching { apiCacheFile.delete() }
    }

    /**
     * reauth = false here; onReauthenticated passes true.
     */
    override fun dropDeviceCert() = dropCert(reauth = false)

    override fun onReauthenticated() = dropCert(reauth = true)

    private fun dropCert(reauth: Boolean) {
        // runBlocking blocks the calling thread until the kernel callback returns; an exception is
        // logged and counted as false.
        val ok = runCatching { runBlocking { kernelDropDeviceCert(reauth) } }
            .onFailure { System.err.println("[DesktopAuthService] 🔴 清设备证书/解封失败(异常): ${it.message}") }
            .getOrDefault(false)
        // false = 未确认完成,只记录不抛
        if (!ok) System.err.println("[DesktopAuthService] 🔴 清设备证书/解封**没做成或超时未确认** —— 本机的注册冷却与撤销标记可能仍在, 重新登录可能不生效;原因见上方 DropDeviceCert 的 stderr(设备身份目录:Windows %ProgramData%\\AnyNetGo\\device, macOS /Users/Shared/AnyNetGo/device;核心若已退到每用户目录会在 stderr 里说明)")
    }

    /**
     * This is the same lazy load used elsewhere, and the disk copy fills cachedSession on first
     * access.
     */
    override fun currentSession(): Session? =
        cachedSession ?: sessionStore.load()?.also { cachedSession = it }

    /**
     * Reads the same key as loadPersistedCode.
     */
    override fun platformCode(): String? = prefs.getString(CODE_KEY)

    override fun adoptSession(code: String, token: String, subToken: String) {
        // The device certificate is dropped with reauth = true before the new session is written;
        // the code also stands in as the email argument.
        dropCert(reauth = true)
        persist(Session(token, subToken), code, email = code)
    }

    override fun pairingClient(): PairingClient = pairingClient

    /**
     * Any failure, network or decoding, yields null.
     */
    override suspend fun downloadIcon(url: String): ByteArray? =
        runCatchingCancellable { http.get(url).body<ByteArray>() }.getOrNull()

    /**
     * url 非空时下载并覆盖本地缓存;下载失败或无 url 时读缓存。
     */
    override suspend fun siteLogo(url: String?): ByteArray? {
        // A successful download overwrites the cache (a write failure is ignored) and returns the
        // new bytes; otherwise the cached file is read, or null if it is missing.
        val f = logoFile()
        url?.let { downloadIcon(it) }?.let {
            runCatching { f.writeBytes(it) }
            return it
        }
        return runCatching { if (f.exists()) f.readBytes() else null }.getOrNull()
    }

    private companion object {
        /**
         * Holds the current platform code, read by the logo, notice and app_config logic.
         */
        const val CODE_KEY = "anynetgo.lastPlatformCode"
        // 运营方更新清单地址,换行分隔
        const val UPDATE_MANIFEST_URLS_KEY = "anynetgo.update.manifestUrls"
    }
}
