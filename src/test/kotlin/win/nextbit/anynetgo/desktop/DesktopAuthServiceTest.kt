/*
 * Drives DesktopAuthService directly, built by StandIns.authService against the account server
 * StandIns runs, through gateway choice, subscription and tickets, the log password and account
 * deletion. Each test first posts any server state it needs to the server's /test endpoints, then
 * calls the service in the order the view model would. signedIn supplies the code, gateway and
 * login steps that the later calls depend on. StandIns is closed after every test, which stops the
 * server.
 */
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
import win.nextbit.anynetgo.shared.presentation.AccessOutcome
import win.nextbit.anynetgo.shared.presentation.LogVerifyResult
import win.nextbit.anynetgo.shared.presentation.PrepareOutcome

/** The branches of DesktopAuthService (as Main builds it) that no view-model test reaches, against the account-server stand-in. */
class DesktopAuthServiceTest {
    /**
     * A new instance per test method gives each test its own server process, data folder and
     * key-value store, so no sign-in carries over between tests.
     */
    private val standIns = StandIns()
    private val auth = standIns.authService()

    @AfterTest
    fun tearDown() = standIns.close()

    /** The code step, gateway choice and sign-in, as the view model runs them. */
    private suspend fun signedIn(): String {
        // Each assertIs both checks the outcome type and narrows it, so a failed step stops right
        // here instead of at a later property access.
        val apis = assertIs<AccessOutcome.Allowed>(auth.resolveAccess(StandIns.CODE)).apis
        val gw = assertIs<PrepareOutcome.Ready>(auth.prepare(apis)).gateway
        assertTrue(auth.login(gw, StandIns.CODE, StandIns.EMAIL, StandIns.PASSWORD).isSuccess)
        return gw
    }

    @Test
    fun `prepare picks the reachable gateway over a dead one, and none reachable is a transient failure`() = runBlocking {
        // The dead gateway is listed before "self", so getting the base URL back shows prepare
        // looked past the first entry.
        standIns.post("/test/apis", """{"apis":["${standIns.deadGateway}","self"]}""")
        val apis = assertIs<AccessOutcome.Allowed>(auth.resolveAccess(StandIns.CODE)).apis
        assertEquals(standIns.base, assertIs<PrepareOutcome.Ready>(auth.prepare(apis)).gateway)
        // The candidates come back with the reachable gateway first and the dead one kept behind
        // it.
        assertEquals(listOf(standIns.base, standIns.deadGateway), auth.gatewayCandidates())
        auth.noteGatewaysUnreachable()
        standIns.post("/test/apis", """{"apis":["${standIns.deadGateway}"]}""")
        // With only the dead address left, prepare fails and marks the failure as transient.
        assertTrue(assertIs<PrepareOutcome.Failed>(auth.prepare(listOf(standIns.deadGateway))).transient)
    }

    @Test
    fun `a paid plan, the tickets and the log password after sign-in`() = runBlocking {
        signedIn()
        // 86_400 seconds puts the expiry one day after now, so isExpired must be false.
        val until = auth.nowEpochSeconds() + 86_400
        standIns.post("/test/subscription", """{"email":"${StandIns.EMAIL}","plan":"Pro","expiresAt":$until}""")
        assertFalse(auth.fetchSubscription()!!.isExpired(auth.nowEpochSeconds()))
        assertNotNull(auth.uiTicket())
        assertTrue(auth.panelTicket()!!.url.startsWith(standIns.base))
        assertEquals(LogVerifyResult.WrongPassword, auth.verifyLogPassword("nope"))
        assertEquals(LogVerifyResult.Ok, auth.verifyLogPassword("anynetgo-logs"))
    }

    @Test
    fun `deleting the account needs its password and ends its sessions`() = runBlocking {
        val gw = signedIn()
        // A wrong password fails and leaves the account in place, since the next call with the
        // right one still succeeds.
        assertTrue(auth.deleteAccount("wrong", "zh").isFailure)
        assertTrue(auth.deleteAccount(StandIns.PASSWORD, "zh").isSuccess)
        // After deletion the subscription lookup yields null and the same credentials no longer
        // sign in.
        assertNull(auth.fetchSubscription())
        assertTrue(auth.login(gw, StandIns.CODE, StandIns.EMAIL, StandIns.PASSWORD).isFailure)
    }
}
