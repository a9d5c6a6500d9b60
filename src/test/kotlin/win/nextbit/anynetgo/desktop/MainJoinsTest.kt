/*
 * Runs Main's glue functions (toggleConnect, forceConnect, applyConfig, ToggleTunnelAction and the
 * activation listener) against a real view model, tunnel controller and core, and checks the
 * results from outside: traffic through the local proxy, the options the core reports over its
 * pipe, and the view model's phase. Every connect path expects opLock to be held already by the
 * caller and leaves it released. Tests sign in through the view model first, then wait with
 * timeouts on its state flow or on the controller's status. Teardown brings the tunnel down before
 * it cancels the scope and stops the server.
 */
package win.nextbit.anynetgo.desktop

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import win.nextbit.anynetgo.shared.config.CustomRule
import win.nextbit.anynetgo.shared.config.TunStack
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.presentation.AppPhase
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/** Through Main's joins: toggleConnect / forceConnect / applyConfig, ToggleTunnelAction, activation, quit. */
class MainJoinsTest {
    private val standIns = StandIns()
    private val proxyState = DesktopProxyState(standIns.kv)
    /**
     * The controller gets a lambda rather than a value, so it reads the current system-proxy
     * setting from proxyState each time it calls it.
     */
    private val controller = currentPlatform.createTunnelController(systemProxyMode = { proxyState.isSystemProxy() })
    private val vm = standIns.viewModel(controller)
    /**
     * SupervisorJob keeps one failed child from cancelling the others the joins launch; the scope
     * is cancelled in tearDown.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val opLock = Mutex()

    @AfterTest
    fun tearDown() {
        // Waiting for Off first lets the disconnect finish while the scope and the server it talks
        // to still exist.
        runBlocking { awaitDisconnectOff(controller) }
        scope.cancel()
        standIns.close()
    }

    /**
     * Waits up to 20 s for a vm.state emission after which p holds; p receives the view model
     * itself, so it can read any of its state.
     */
    private fun await(p: (AppViewModel) -> Boolean) = runBlocking { withTimeout(20_000) { vm.state.first { p(vm) } } }

    private fun signedIn() {
        // The code step moves the phase to Login; only then are the credentials set, and the final
        // wait also requires nodes, so a later connect has something to select.
        vm.resumeWithCode(StandIns.CODE)
        await { it.state.value.phase == AppPhase.Login }
        vm.setUsername(StandIns.EMAIL)
        vm.setPassword(StandIns.PASSWORD)
        vm.login()
        await { it.state.value.phase == AppPhase.Dashboard && it.state.value.nodes.isNotEmpty() }
    }

    /** The tap handlers of Main: the lock is taken first and handed to the flow. */
    private fun toggle() = runBlocking {
        // tryLock succeeds because nothing else holds opLock; toggleConnect takes the held lock
        // and releases it before returning, which the isLocked check confirms.
        assertTrue(opLock.tryLock())
        toggleConnect(vm, controller, proxyState, scope, standIns.vmAuth, standIns.vmRuleSets, opLock)
        assertFalse(opLock.isLocked)
    }

    /**
     * Waits up to 15 s for the controller to report exactly s.
     */
    private fun status(s: TunnelStatus) = runBlocking { withTimeout(15_000) { controller.status.first { it == s } } }

    @Test
    fun `toggle and force connect and disconnect through applyConfig, and the proxy carries traffic`() {
        signedIn()
        toggle()
        status(TunnelStatus.On)
        // In system-proxy mode activePort holds the local proxy's port; a plain HTTP request sent
        // through it to the server's ping must answer 200.
        val port = proxyState.activePort.value
        val viaProxy = URI("${standIns.base}/api/v1/guest/ping").toURL()
            .openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))) as HttpURLConnection
        assertEquals(200, viaProxy.responseCode)
        toggle()
        status(TunnelStatus.Off)
        assertEquals(0, proxyState.activePort.value)

        // forceConnect follows the same lock hand-off as toggle: locked here, released by the
        // callee.
        assertTrue(opLock.tryLock())
        runBlocking { forceConnect(scope, vm, controller, proxyState, standIns.vmAuth, standIns.vmRuleSets, opLock) }
        status(TunnelStatus.On)
        // Quitting brings the tunnel down first.
        assertTrue(runBlocking { awaitDisconnectOff(controller) })
    }

    @Test
    fun `the settings a user changes reach the options the core runs with`() {
        signedIn()
        // Each changed setting has a matching field in the core's options: tunStack,
        // multiplexEnabled, urlTestTolerance as urlTestToleranceMs, and lanSharePort, along with
        // the selected node.
        vm.changeSettings { it.copy(tunStack = TunStack.GVisor, multiplexEnabled = true, urlTestTolerance = 120, lanShareEnabled = true, lanSharePort = findFreeLoopbackPort(21_000)) }
        vm.selectNode("jp-1")
        toggle()
        status(TunnelStatus.On)
        val options = coreStatus().getValue("options").jsonObject
        assertEquals("jp-1", options.getValue("selectedNodeTag").jsonPrimitive.content)
        assertEquals("GVisor", options.getValue("tunStack").jsonPrimitive.content)
        assertEquals("true", options.getValue("multiplexEnabled").jsonPrimitive.content)
        assertEquals(120, options.getValue("urlTestToleranceMs").jsonPrimitive.int)
        assertEquals(vm.state.value.lanSharePort, options.getValue("lanSharePort").jsonPrimitive.int)
        // The local rule sets sent to the core are exactly the bundled geoip-cn and geosite-cn.
        assertEquals(setOf("geoip-cn", "geosite-cn"), options.getValue("localRuleSets").jsonObject.keys)
    }

    @Test
    fun `a routing mode cycled while connected reaches the core, and a missing region reloads without a prompt`() {
        signedIn()
        val rule = CustomRule(CustomRule.Kind.Domain, "example.com", CustomRule.Policy.Direct)
        // Region ir has no downloaded rule sets here, so reaching rule mode later with
        // pendingRegionDownload still null shows no download prompt was raised.
        vm.changeSettings { it.copy(region = "ir", customRules = listOf(rule), logUnlocked = true, logRunning = true) }
        // One cycle before connecting sets the mode the connect sends; the later cycles happen
        // while the tunnel is On.
        vm.cycleRoutingMode()
        toggle()
        await { it.state.value.tunnel == TunnelStatus.On }
        vm.cycleRoutingMode()
        // The core is one per process and the earlier tests' view models send their mode as it connects: its log tells.
        await { s -> s.state.value.logs.any { it.endsWith("mode direct") } }
        // From here on a mode cycle calls applyConfig with reload = true, so the new mode and the
        // custom rules go to the running core.
        vm.onReload = { applyConfig(scope, vm, controller, proxyState, standIns.vmAuth, standIns.vmRuleSets, reload = true) }
        vm.cycleRoutingMode()
        // Polls the core until it reports mode rule and its options carry the example.com custom
        // rule.
        awaitCore { it.getValue("mode").jsonPrimitive.content == "rule" && it.getValue("options").jsonObject.getValue("customRules").toString().contains("example.com") }
        assertNull(vm.state.value.pendingRegionDownload)
    }

    private fun awaitCore(p: (JsonObject) -> Boolean) = runBlocking {
        // Polls coreStatus every 100 ms for up to 15 s, and each poll opens a new pipe connection.
        withTimeout(15_000) { while (!p(coreStatus())) delay(100) }
    }

    /** Asks the running core for its status over its own pipe, as the controller does. */
    private fun coreStatus(): JsonObject = PipeClient(WindowsUserKernel.WINDOWS_USER_PIPE).use { pipe ->
        pipe.write(Envelope(kind = "request", id = 1, method = "status"))
        // Envelopes are read until the response with id 1; a null read ends the sequence, and
        // first then throws, failing the call.
        generateSequence { pipe.read() }.first { it.kind == "response" && it.id == 1L }.payload!!.jsonObject
    }

    @Test
    fun `the proxy-mode switch reconnects through the TUN service and back`() {
        // The service binary comes from the ANYNETGO_SERVICE environment variable and runs with
        // its own base folder under the test directory; its output is discarded.
        val service = ProcessBuilder(File(System.getenv("ANYNETGO_SERVICE")).path, "service", "--base", File(standIns.dir, "svc").path)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        try {
            signedIn()
            toggle()
            status(TunnelStatus.On)
            assertTrue(opLock.tryLock())
            // ToggleTunnelAction(true, ...) is invoked with opLock held, as toggle does;
            // afterwards the system-proxy setting is off and the tunnel comes back On through the
            // service.
            runBlocking { ToggleTunnelAction(true, vm, proxyState, controller, scope, standIns.vmAuth, standIns.vmRuleSets, opLock)() }
            assertFalse(proxyState.isSystemProxy())
            await { controller.status.value == TunnelStatus.On }
            // In this mode activePort reads 0.
            assertEquals(0, proxyState.activePort.value)
            // A fresh DesktopProxyState over the same kv also reads false, so the switch was
            // written to the store and not only held in memory.
            assertTrue(DesktopProxyState(standIns.kv).isSystemProxy().not())
        } finally {
            // The tunnel goes down before the service process is destroyed, even when an assert
            // above failed.
            runBlocking { awaitDisconnectOff(controller) }
            service.destroy()
        }
    }

    @Test
    fun `a second launch's code reaches the running instance's view model and shows the window`() {
        // start moves the view model to EnterCode, where an incoming code can be applied.
        vm.start()
        await { it.state.value.phase == AppPhase.EnterCode }
        val windowVisible = mutableStateOf(false)
        runBlocking { startActivationListener(standIns.home, scope, vm, windowVisible) }
        // signalExisting reaches the listener started above, which resumes the view model with the
        // code and sets windowVisible.
        assertTrue(SingleInstance.signalExisting(standIns.home, StandIns.CODE))
        await { it.state.value.phase == AppPhase.Login }
        assertTrue(windowVisible.value)
    }
}
