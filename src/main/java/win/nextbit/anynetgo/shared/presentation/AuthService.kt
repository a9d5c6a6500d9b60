/*
 * Declares what the shared presentation code needs from the platform for server-facing work:
 * access codes, gateway choice, account actions, sessions, nodes, subscriptions, notices, updates
 * and images. Suspend calls may do network or disk work, and plain calls read or change local
 * state. Failures come back as null, a Result or an outcome type, so callers branch on the
 * returned value.
 */
package win.nextbit.anynetgo.shared.presentation

import win.nextbit.anynetgo.shared.config.NodeTagsResult
import win.nextbit.anynetgo.shared.gateway.NoticeSummary
import win.nextbit.anynetgo.shared.gateway.PanelTicket
import win.nextbit.anynetgo.shared.gateway.Session
import win.nextbit.anynetgo.shared.gateway.Subscription
import win.nextbit.anynetgo.shared.pairing.PairingClient
import win.nextbit.anynetgo.shared.update.UpdateState

/** 账号与服务端:准入、网关、会话、订阅、公告、更新等,由平台实现。 */
interface AuthService {
    fun noteGatewaysUnreachable()
    fun noteWorkingGateway(working: String)
    suspend fun resolveAccess(code: String): AccessOutcome
    /**
     * Tries the given API list and answers Ready with the chosen gateway and its branding, or
     * Failed, whose transient flag tells the caller that a later retry may succeed.
     */
    suspend fun prepare(apis: List<String>): PrepareOutcome
    suspend fun refreshAppConfig(): TenantBranding?
    suspend fun rankUpdateSources(candidates: List<String>, expectSize: Long): List<String>
    fun noteUpdateSourceWinner(url: String)
    suspend fun fetchSingBoxConfig(coreVersion: String): String?
    suspend fun fetchNodeList(coreVersion: String): NodeListData?
    suspend fun probeLatencies(timeoutMs: Int, icmp: Boolean): Map<String, Int>?
    suspend fun fetchSubscription(): Subscription?
    suspend fun uiTicket(): String?
    suspend fun noticeSummary(): NoticeSummary
    suspend fun panelTicket(): PanelTicket?
    fun noticeSeenAt(): Long?
    fun setNoticeSeenAt(epochSeconds: Long)
    suspend fun loadNodeTags(lang: String?): NodeTagsResult?
    suspend fun checkUpdate(platforms: List<String>, build: Int, lang: String): UpdateState
    suspend fun verifyLogPassword(password: String): LogVerifyResult
    suspend fun deleteAccount(password: String, lang: String): Result<Unit>
    fun nowEpochSeconds(): Long
    /**
     * The account calls below take the gateway base as an argument and report success or failure
     * only through Result<Unit>.
     */
    suspend fun login(base: String, code: String, username: String, password: String): Result<Unit>
    suspend fun register(base: String, code: String, email: String, password: String, emailCode: String, invite: String?): Result<Unit>
    suspend fun forgot(base: String, email: String, emailCode: String, newPassword: String): Result<Unit>
    suspend fun sendEmailCode(base: String, email: String, scene: String): Result<Unit>
    fun loadPersistedCode(): String?
    fun hasSession(): Boolean
    fun clearSession()
    fun forgetCode()
    fun clearConfigCache()
    fun dropDeviceCert()
    fun onReauthenticated()
    fun currentSession(): Session?
    fun platformCode(): String?
    fun adoptSession(code: String, token: String, subToken: String)
    fun pairingClient(): PairingClient
    suspend fun downloadIcon(url: String): ByteArray?
    suspend fun siteLogo(url: String?): ByteArray?
}
