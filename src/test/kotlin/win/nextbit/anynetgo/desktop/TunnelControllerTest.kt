/*
 * Exercises the desktop tunnel controller against the core through its pipe, with requests built
 * as the program builds them and sessions issued by the account server. The tests cover log lines
 * reaching the controller, an unknown node and a bad token reaching the right callbacks, and the
 * core dying under a live tunnel. Each test waits on the controller's status flow. tearDown
 * disconnects and waits up to 5 000 ms for Off before stopping the server.
 */
package win.nextbit.anynetgo.desktop

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import win.nextbit.anynetgo.shared.config.ConfigOptions
import win.nextbit.anynetgo.shared.config.FrontProxy
import win.nextbit.anynetgo.shared.config.TunStack
import win.nextbit.anynetgo.shared.model.TunnelStatus

/** Kernel layer: the controller as the program builds it, through the pipe to the core stand-in. */
class TunnelControllerTest {
    private val standIns = StandIns()
    private val controller = currentPlatform.createTunnelController { true }

    @AfterTest
    fun tearDown() {
        runBlocking { controller.disconnectAndAwaitOff(5_000) }
        standIns.close()
    }

    /**
     * Builds a WireRequest from fixed options, the given session token, an optional node tag and a
     * free loopback port for the system proxy; both gateway and gateways point at the server base.
     */
    private fun request(token: String, node: String? = null, port: Int = findFreeLoopbackPort(20_000)) = WireRequest(
        options = ConfigOptions(
            selectedNodeTag = node, region = null, customRules = emptyList(), localRuleSets = emptyMap(),
            urlTestUrl = "http://127.0.0.1/generate_204", dns = null, tunStack = TunStack.Mixed,
            urlTestToleranceMs = 50, multiplexEnabled = false, ipv6Enabled = false, frontProxy = FrontProxy(),
            lanSharePort = 0, systemProxyPort = port, logLevel = "info",
        ).toWire(),
        gateway = standIns.base,
        gateways = listOf(standIns.base),
        token = token,
        deadlineMs = KernelContract.deadlineMs(1),
    )

    /**
     * Waits up to 15 s for the controller to report exactly s.
     */
    private fun awaitStatus(s: TunnelStatus) = runBlocking { withTimeout(15_000) { controller.status.first { it == s } } }

    @Test
    fun `with a log level the core's log lines reach the controller`() {
        controller.connectSecure(request(standIns.login()))
        awaitStatus(TunnelStatus.On)
        runBlocking { withTimeout(10_000) { controller.logs.first { it.isNotEmpty() } } }
    }

    @Test
    fun `a refused connect reaches onError and an expired session reaches onSessionExpired`() {
        // CompletableFuture carries the callback's message to the test thread, which waits up to
        // 15 s for it.
        val error = CompletableFuture<String>()
        controller.onError = { error.complete(it) }
        // An unknown node tag makes the connect fail; the error must name the tag, and the status
        // must return to Off.
        controller.connectSecure(request(standIns.login(), node = "no-such-node"))
        assertTrue(error.get(15, TimeUnit.SECONDS).contains("no-such-node"))
        awaitStatus(TunnelStatus.Off)

        val expired = CompletableFuture<Unit>()
        controller.onSessionExpired = { expired.complete(Unit) }
        // A token the server does not know leads to onSessionExpired, and the tunnel returns to
        // Off.
        controller.connectSecure(request("not-a-token"))
        expired.get(15, TimeUnit.SECONDS)
        awaitStatus(TunnelStatus.Off)
    }

    @Test
    fun `a broken transport falls back to Off`() {
        controller.connectSecure(request(standIns.login()))
        awaitStatus(TunnelStatus.On)
        // The core dies under the controller: the read loop breaks and the state converges on Off.
        ProcessHandle.current().children().forEach { if (it.info().commandLine().orElse("").contains("usermode")) it.destroyForcibly() }
        awaitStatus(TunnelStatus.Off)
    }
}
