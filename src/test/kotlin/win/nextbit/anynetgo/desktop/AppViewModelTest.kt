/*
 * Drives AppViewModel end to end against the StandIns servers and a real tunnel controller. Each
 * test builds a view model with standIns.viewModel, calls actions, and blocks on the state flow
 * with await until a condition holds. The helpers atLogin, then signedIn, chain the code and login
 * steps so later tests start from the dashboard. The tests share process-wide System properties
 * for the API centre and update manifest URLs, so a test that changes one must set it back before
 * relying on the live base. tearDown disconnects the tunnel first, then cancels the scope, then
 * closes StandIns.
 */
package win.nextbit.anynetgo.desktop

import java.time.LocalDate
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.net.SiteReachability
import win.nextbit.anynetgo.shared.presentation.AppPhase
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.PairingStatus
import win.nextbit.anynetgo.shared.presentation.RoutingMode
import win.nextbit.anynetgo.shared.presentation.ToastKind
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.shared.update.UpdateState

/** The view model as Main builds and joins it, against the account-server and VPN-core stand-ins. */
class AppViewModelTest {
    private val standIns = StandIns()
    /**
     * The lambda always returns true. One controller is shared by every view model in a test, so a
     * session stored by one is seen by the next.
     */
    private val controller = currentPlatform.createTunnelController { true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterTest
    fun tearDown() {
        // The controller is awaited off before the scope and servers go away, so no connection
        // outlives the test.
        runBlocking { controller.disconnectAndAwaitOff(5_000) }
        scope.cancel()
        standIns.close()
    }

    /**
     * first(p) returns the first state that matches, including the current one. When the time runs
     * out, withTimeout throws, and that fails the test.
     */
    private fun AppViewModel.await(ms: Long = 15_000, p: (UiState) -> Boolean): UiState =
        runBlocking { withTimeout(ms) { state.first(p) } }

    /** Code step as the user takes it: start, type the code, submit → Login. */
    private fun atLogin(vm: AppViewModel = standIns.viewModel(controller)): AppViewModel = vm.apply {
        start()
        setPlatformCode(StandIns.CODE)
        submitCode()
        await { it.phase == AppPhase.Login }
    }

    private fun signedIn(vm: AppViewModel = atLogin()): AppViewModel = vm.apply {
        setUsername(StandIns.EMAIL)
        setPassword(StandIns.PASSWORD)
        login()
        await { it.phase == AppPhase.Dashboard && it.nodes.isNotEmpty() }
    }

    /** A connect as Main makes it: applyConfig in system-proxy mode. */
    private fun connect(vm: AppViewModel) =
        applyConfig(scope, vm, controller, DesktopProxyState(standIns.kv), standIns.vmAuth, standIns.vmRuleSets, reload = false)

    @Test
    fun `without a stored code the app asks for one, and an empty code is not submitted`() {
        val vm = standIns.viewModel(controller)
        vm.start()
        assertEquals(AppPhase.EnterCode, vm.state.value.phase)
        vm.setPlatformCode("  ")
        vm.submitCode()
        // The result is null when, within one second, the phase never leaves EnterCode and
        // isWorking never turns on. That shows the blank code was never sent.
        assertNull(runBlocking { withTimeoutOrNull(1_000) { vm.state.first { it.phase != AppPhase.EnterCode || it.isWorking } } })
    }

    @Test
    fun `code, a wrong then the right password, then the dashboard with nodes, subscription and branding`() {
        val vm = atLogin()
        vm.setUsername(StandIns.EMAIL)
        vm.setPassword("wrong")
        vm.login()
        // A wrong password must leave the phase at Login with an error once work stops. signedIn
        // then retries on the same view model.
        assertEquals(AppPhase.Login, vm.await { it.errorMessage != null && !it.isWorking }.phase)
        val s = signedIn(vm).await { it.subscription != null }
        assertEquals(listOf("hk-1", "jp-1"), s.nodes.map { it.tag })
        assertEquals("auto", s.autoNodeTag)
        assertEquals("auto", s.selectedNodeTag)
        // The fixture's subscription is expected to be already expired, measured against the
        // state's own clock.
        assertTrue(s.subscription!!.isExpired(s.nowEpochSeconds))
        assertEquals("AnyNetGo", s.siteName)
        assertNotNull(s.logoBytes)
    }

    @Test
    fun `a blocked code locks, an unreachable API center goes offline, and retry recovers`() {
        val vm = standIns.viewModel(controller)
        vm.start()
        vm.setPlatformCode(StandIns.BLOCKED_CODE)
        vm.submitCode()
        assertEquals(AppPhase.Locked(StandIns.BLOCKED_REASON), vm.await { it.phase is AppPhase.Locked }.phase)

        // The property is read when the code is submitted. Pointing it at the dead gateway forces
        // the Offline phase, and it is set back before retry so the retry reaches the live base.
        System.setProperty("anynetgo.apicenter", standIns.deadGateway)
        vm.setPlatformCode(StandIns.CODE)
        vm.submitCode()
        vm.await { it.phase is AppPhase.Offline }
        System.setProperty("anynetgo.apicenter", standIns.base)
        vm.retry()
        // Right after retry the attempt counter is 1. It is cleared to null once Login is reached.
        assertEquals(1, vm.state.value.codeRetryAttempt)
        assertNull(vm.await { it.phase == AppPhase.Login }.codeRetryAttempt)
    }

    @Test
    fun `an already registered e-mail is sent to login, and a password reset`() {
        val vm = atLogin()
        val email = StandIns.EMAIL
        vm.goRegister()
        SetRegEmailRef(vm)(email)
        SetRegEmailCodeRef(vm)("000000")
        SetRegPasswordRef(vm)("pw-1")
        SubmitRegisterRef(vm)()
        // The address in StandIns.EMAIL already exists, so registration stops with the
        // emailRegistered flag instead of creating an account.
        vm.await { it.emailRegistered }
        GoLoginFromRegisteredRef(vm)()
        assertEquals(AppPhase.Login to email, vm.state.value.let { it.phase to it.username })

        vm.goForgot()
        SetFgEmailRef(vm)(email)
        // The tick is taken before sending, so the await below waits for a new toast rather than
        // one already shown.
        val tick = vm.state.value.toastTick
        SendForgotCodeRef(vm)()
        vm.await { it.toastTick > tick }
        // The reset code is read from the fixture's mailbox for this address.
        SetFgEmailCodeRef(vm)(standIns.mailbox(email))
        SetFgPasswordRef(vm)("pw-2")
        SubmitForgotRef(vm)()
        vm.await { it.phase == AppPhase.Login }
        vm.setPassword("pw-2")
        vm.login()
        vm.await { it.phase == AppPhase.Dashboard }
    }

    @Test
    fun `a pairing approved on the phone signs in, and a cancelled one stops polling`() {
        val vm = atLogin()
        fun waitingQr(previous: String? = null): String {
            vm.startPairLogin()
            return vm.await { it.pairingStatus == PairingStatus.Waiting && it.pairingQrPayload.let { q -> q != null && q != previous } }
                .pairingQrPayload!!
        }
        // The pairing id is the text between "id=" and the next '&' in the QR payload. For
        // example, "x?id=ab12&t=9" gives "ab12". Approval is posted with a fresh login token.
        fun approveOnPhone(qr: String) = standIns.post("/apicenter/v1/pairing/${qr.substringAfter("id=").substringBefore('&')}/approve",
            """{"code":"${StandIns.CODE}"}""", standIns.login())
        val cancelled = waitingQr()
        vm.cancelPairLogin()
        approveOnPhone(cancelled)
        // a poll interval (2 s) passes: the cancelled pairing is not adopted
        assertNull(runBlocking { withTimeoutOrNull(3_000) { vm.state.first { it.pairingStatus != PairingStatus.Waiting } } })
        // Passing previous makes the helper wait for a new QR, so this approval targets the new
        // pairing, not the cancelled one.
        approveOnPhone(waitingQr(previous = cancelled))
        vm.await { it.phase == AppPhase.Dashboard && it.nodes.isNotEmpty() }
    }

    @Test
    fun `a stored session resumes on the next start, and logout forgets the code`() {
        // The first view model's session stays in the fixture's store, so the second one resumes
        // straight to the dashboard without a code.
        signedIn()
        val again = standIns.viewModel(controller)
        again.start()
        again.await { it.phase == AppPhase.Dashboard && it.nodes.isNotEmpty() }
        again.logout()
        again.await { it.phase == AppPhase.EnterCode && it.siteName.isEmpty() }
        // The phase is read right after start. A third view model showing EnterCode proves logout
        // removed the stored code as well.
        assertEquals(AppPhase.EnterCode, standIns.viewModel(controller).apply { start() }.state.value.phase)
    }

    @Test
    fun `the tunnel shows in the state, a node switch reaches the core, and a session's traffic is recorded`() {
        val vm = signedIn()
        connect(vm)
        vm.await { it.tunnel == TunnelStatus.On && it.connectedSeconds > 0 && it.traffic != null }
        vm.selectNode("jp-1")
        // The core's group selection must become proxy → jp-1, which shows that the node switch
        // reached the tunnel and not just the state.
        runBlocking { withTimeout(10_000) { controller.groups.first { it == mapOf("proxy" to "jp-1") } } }
        controller.disconnect()
        val off = vm.await { it.tunnel == TunnelStatus.Off && it.trafficRecord.isNotEmpty() }
        // A single entry, keyed by today's local date, holds the whole session.
        assertEquals(LocalDate.now().toString(), off.trafficRecord.single().date)
    }

    @Test
    fun `routing mode cycles and is kept, and a missing region is downloaded before it is used`() {
        val vm = standIns.viewModel(controller)
        vm.setRegion("ir")
        assertEquals("ir", vm.autoRegionNeedingDownload())
        // No routing is effective until the region's rule sets are downloaded.
        assertNull(vm.effectiveRegionRouting())
        vm.cycleRoutingMode()
        assertNull(vm.autoRegionNeedingDownload()) // only rule mode routes by region
        val again = standIns.viewModel(controller)
        assertEquals(RoutingMode.Global to "ir", again.state.value.let { it.routingMode to it.region })
        again.cycleRoutingMode()
        assertEquals(RoutingMode.Direct, again.state.value.routingMode)
        again.cycleRoutingMode()
        assertEquals(RoutingMode.Rule, again.state.value.routingMode)

        val done = CompletableDeferred<Unit>()
        // The follow-up completes the deferred only after the download has finished.
        again.downloadRegionThen("ir") { done.complete(Unit) }
        runBlocking { withTimeout(15_000) { done.await() } }
        assertNotNull(again.effectiveRegionRouting())
        assertNull(again.autoRegionNeedingDownload())
        // a region the server has no rule sets for: an error instead of the follow-up
        again.downloadRegionThen("zz") { error("ran without the rule sets") }
        again.await { it.errorMessage != null }
    }

    @Test
    fun `an available update is offered once and downloaded`() {
        // The fixture publishes a release of build 32 with minBuild 30 on this channel. The
        // manifest property below makes the view model read that release.
        standIns.post("/test/release", """{"channel":"windows-x64","version":"1.6.0","build":32,"minBuild":30,"bytes":200000}""")
        System.setProperty("anynetgo.manifests", "${standIns.base}/update/manifest.json")
        val vm = standIns.viewModel(controller)
        runBlocking { vm.updateCheckEffect() }
        assertEquals("1.6.0", assertIs<UpdateState.Available>(vm.state.value.updateState).version)
        vm.downloadAndInstallUpdate()
        vm.await { it.updateDownloaded && !it.updateDownloading }
        vm.dismissUpdate()
        // After dismissUpdate, a second check offers nothing, so the same release is offered only
        // once.
        runBlocking { vm.updateCheckEffect() }
        assertNull(vm.state.value.updateState)
    }

    @Test
    fun `a session expired in the core signs out with a notice`() {
        val vm = signedIn()
        // The hook signs out and raises the terminal session-expired message as an important
        // notice.
        controller.onSessionExpired = {
            vm.signOut()
            vm.setImportantNotice(OneShotExit.terminalMessage(OneShotExit.Failure.SessionExpired)!!, ToastKind.Error)
        }
        // Expiring the current token on the server means the next node reload fails in the core
        // with session expiry.
        standIns.post("/test/expire-session", """{"token":"${standIns.vmAuth.currentSession()!!.token}"}""")
        vm.reloadNodes()
        val s = vm.await { it.phase == AppPhase.Login && it.importantNotice != null }
        // Signing out also clears nodes and subscription, and removes the stored session.
        assertTrue(s.nodes.isEmpty() && s.subscription == null)
        assertNull(standIns.vmAuth.currentSession())
    }

    // ---- notices, offline retry, site probes ----

    @Test
    fun `an important notice is raised once, and seen notices stay read`() = runBlocking {
        val vm = signedIn()
        standIns.post("/test/notice", """{"text":"maintenance tonight","important":true}""")
        // The fixture posts one important notice, so it shows as unread and as the important
        // notice text.
        vm.refreshNoticeSummary(true)
        assertEquals(true to "maintenance tonight", vm.state.value.let { it.unreadNotices to it.importantNotice })
        vm.dismissImportantNotice()
        vm.markNoticesSeen()
        vm.refreshNoticeSummary(true)
        // Dismissing the notice and marking notices seen means a new refresh reports nothing
        // unread and no important notice.
        assertEquals(false to null, vm.state.value.let { it.unreadNotices to it.importantNotice })
    }

    @Test
    fun `an offline retry during connect reconnects once back on the dashboard`() {
        val vm = signedIn()
        val connectAsked = CompletableDeferred<Unit>()
        vm.onRequestConnect = { connectAsked.complete(Unit) }
        // Entering retry in the connect phase means that a successful retry returns to the
        // dashboard and asks the host to connect again through onRequestConnect.
        vm.enterOfflineRetry("offline", isConnectPhase = true)
        vm.retry()
        runBlocking { withTimeout(15_000) { connectAsked.await() } }
        assertEquals(AppPhase.Dashboard, vm.state.value.phase)
    }

    @Test
    fun `a site probe tells a reachable site from a dead one`() {
        val vm = standIns.viewModel(controller)
        val live = "${standIns.base}/"
        val dead = "${standIns.deadGateway}/"
        vm.probeSite(live)
        vm.probeSite(dead)
        // Probes are keyed by the string given to probeSite. Both must have an outcome before they
        // are compared.
        val probes = vm.await { s -> s.siteProbes.size == 2 && s.siteProbes.all { it.outcome != null } }.siteProbes.associate { it.host to it.outcome }
        assertIs<SiteReachability.Outcome.Reachable>(probes[live])
        assertIs<SiteReachability.Outcome.Unreachable>(probes[dead])
    }
}
