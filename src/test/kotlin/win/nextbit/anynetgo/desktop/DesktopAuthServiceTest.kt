package win.nextbit.anynetgo.desktop

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import win.nextbit.anynetgo.shared.gateway.NoticeSummary
import win.nextbit.anynetgo.shared.presentation.AccessOutcome
import win.nextbit.anynetgo.shared.presentation.LogVerifyResult
import win.nextbit.anynetgo.shared.presentation.PrepareOutcome

/** J3–J8, J14, J15: DesktopAuthService as Main builds it, against the account-server stand-in. */
class DesktopAuthServiceTest {
    private val standIns = StandIns()
    private val auth = standIns.authService()

    @AfterTest
    fun tearDown() = standIns.close()

    /** The code step and gateway choice, as the view model runs them before any sign-in. */
    private suspend fun ready(): String {
        val apis = assertIs<AccessOutcome.Allowed>(auth.resolveAccess(StandIns.CODE)).apis
        return assertIs<PrepareOutcome.Ready>(auth.prepare(apis)).gateway
    }

    @Test
    fun `resolveAccess allows, blocks and reports an unreachable API center`() = runBlocking {
        assertEquals(listOf(standIns.base), assertIs<AccessOutcome.Allowed>(auth.resolveAccess(StandIns.CODE)).apis)
        assertEquals(StandIns.CODE, auth.loadPersistedCode())
        assertEquals(StandIns.BLOCKED_REASON, assertIs<AccessOutcome.Blocked>(auth.resolveAccess(StandIns.BLOCKED_CODE)).reason)
        assertEquals(StandIns.CODE, auth.loadPersistedCode())
        System.setProperty("anynetgo.apicenter", standIns.deadGateway)
        assertIs<AccessOutcome.Unreachable>(standIns.authService().resolveAccess("other"))
        Unit
    }

    @Test
    fun `prepare picks the reachable gateway over a dead one and loads the branding`() = runBlocking {
        standIns.post("/test/apis", """{"apis":["${standIns.deadGateway}","self"]}""")
        val apis = assertIs<AccessOutcome.Allowed>(auth.resolveAccess(StandIns.CODE)).apis
        val ready = assertIs<PrepareOutcome.Ready>(auth.prepare(apis))
        assertEquals(standIns.base, ready.gateway)
        assertEquals(listOf(standIns.base, standIns.deadGateway), auth.gatewayCandidates())
        assertEquals("AnyNetGo", ready.branding.siteName)
        assertTrue(auth.siteLogo(ready.branding.logoUrl)!!.copyOfRange(1, 4).contentEquals("PNG".toByteArray()))
        // Every candidate dead: a transient failure, so the view model offers a retry.
        auth.noteGatewaysUnreachable()
        standIns.post("/test/apis", """{"apis":["${standIns.deadGateway}"]}""")
        val failed = assertIs<PrepareOutcome.Failed>(auth.prepare(listOf(standIns.deadGateway)))
        assertTrue(failed.transient)
    }

    @Test
    fun `login stores the session, a wrong password fails, and a stored session resumes`() = runBlocking {
        val gw = ready()
        assertTrue(auth.login(gw, StandIns.CODE, StandIns.EMAIL, "wrong").isFailure)
        assertFalse(auth.hasSession())
        assertTrue(auth.login(gw, StandIns.CODE, StandIns.EMAIL, StandIns.PASSWORD).isSuccess)
        val resumed = standIns.authService()
        assertTrue(resumed.hasSession())
        assertEquals(StandIns.CODE, resumed.platformCode())
        auth.clearSession()
        assertFalse(standIns.authService().hasSession())
    }

    @Test
    fun `register with the mailed code, then reset the password`() = runBlocking {
        val gw = ready()
        val email = "new@example.com"
        assertTrue(auth.sendEmailCode(gw, email, "register").isSuccess)
        assertTrue(auth.register(gw, StandIns.CODE, email, "pw-1", "000000", null).isFailure)
        assertTrue(auth.register(gw, StandIns.CODE, email, "pw-1", standIns.mailbox(email), "INV").isSuccess)
        assertTrue(auth.hasSession())

        assertTrue(auth.sendEmailCode(gw, email, "forgot").isSuccess)
        assertTrue(auth.forgot(gw, email, standIns.mailbox(email), "pw-2").isSuccess)
        assertTrue(auth.login(gw, StandIns.CODE, email, "pw-1").isFailure)
        assertTrue(auth.login(gw, StandIns.CODE, email, "pw-2").isSuccess)
    }

    @Test
    fun `a pairing approved from the phone is adopted as the session`() = runBlocking {
        ready()
        val pairing = auth.pairingClient().start()
        assertEquals("waiting", auth.pairingClient().poll(pairing.id).status)
        standIns.post("/apicenter/v1/pairing/${pairing.id}/approve", """{"code":"${StandIns.CODE}"}""", standIns.login())
        val approved = auth.pairingClient().poll(pairing.id)
        assertEquals("approved", approved.status)
        auth.adoptSession(approved.code!!, approved.token!!, approved.subToken!!)
        assertEquals(approved.token, auth.currentSession()!!.token)
        assertEquals(listOf("hk-1", "jp-1"), auth.fetchNodeList("1.13.13")!!.nodes.map { it.tag })
    }

    @Test
    fun `subscription, notices, tickets and the log password after sign-in`() = runBlocking {
        val gw = ready()
        auth.login(gw, StandIns.CODE, StandIns.EMAIL, StandIns.PASSWORD)
        assertTrue(auth.fetchSubscription()!!.isExpired(auth.nowEpochSeconds()))
        val until = auth.nowEpochSeconds() + 86_400
        standIns.post("/test/subscription", """{"email":"${StandIns.EMAIL}","plan":"Pro","expiresAt":$until}""")
        assertFalse(auth.fetchSubscription()!!.isExpired(auth.nowEpochSeconds()))

        standIns.post("/test/notice", """{"text":"maintenance tonight","important":true}""")
        val notice = assertIs<NoticeSummary.Loaded>(auth.noticeSummary())
        assertEquals("maintenance tonight", notice.important)
        assertNull(auth.noticeSeenAt())
        auth.setNoticeSeenAt(notice.latestAt)
        assertEquals(notice.latestAt, auth.noticeSeenAt())

        assertNotNull(auth.uiTicket())
        assertTrue(auth.panelTicket()!!.url.startsWith(standIns.base))
        assertEquals(LogVerifyResult.WrongPassword, auth.verifyLogPassword("nope"))
        assertEquals(LogVerifyResult.Ok, auth.verifyLogPassword("anynetgo-logs"))
    }

    @Test
    fun `deleting the account needs its password and ends its sessions`() = runBlocking {
        val gw = ready()
        auth.login(gw, StandIns.CODE, StandIns.EMAIL, StandIns.PASSWORD)
        assertTrue(auth.deleteAccount("wrong", "zh").isFailure)
        assertTrue(auth.deleteAccount(StandIns.PASSWORD, "zh").isSuccess)
        assertNull(auth.fetchSubscription())
        assertTrue(auth.login(gw, StandIns.CODE, StandIns.EMAIL, StandIns.PASSWORD).isFailure)
    }
}
