/*
 * Toggles the desktop tunnel between system-proxy and TUN mode. If the tunnel was running, it
 * stops it first and then reapplies the config. It always releases an operation lock that the
 * caller must already hold.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import win.nextbit.anynetgo.shared.geo.GeoRuleSetStore
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.presentation.AppViewModel

class ToggleTunnelAction(
    private val toTun: Boolean,
    private val viewModel: AppViewModel,
    private val proxyState: DesktopProxyState,
    private val controller: DesktopTunnelController,
    private val scope: CoroutineScope,
    private val auth: DesktopAuthService,
    private val geoRuleSets: GeoRuleSetStore,
    private val opLock: Mutex,
) {
    suspend operator fun invoke() {
        try {
            if (isMacOS() && toTun) {
                val helperState = ensureMacHelperCurrent(viewModel)
                if (helperState == HelperState.Aborted) return
            }
            // Flips whichever mode is current; toTun only decides whether the macOS helper check
            // runs.
            proxyState.setMode(!proxyState.isSystemProxy())
            viewModel.dismissImportantNotice()
            val wasOn = viewModel.state.value.tunnel == TunnelStatus.On
            if (wasOn) {
                controller.disconnect()
                proxyState.activePort.value = 0
                // Waits at most 3 s for Off; on timeout the toggle continues anyway.
                withTimeoutOrNull(3_000L) { awaitOff(controller) }
            }
            controller.resetTransport()
            if (wasOn) {
                applyConfig(scope, viewModel, controller, proxyState, auth, geoRuleSets, false)
                withTimeoutOrNull(8_000L) { awaitOnOrOff(controller) }
            }
        } finally {
            // Runs on every exit, including the helper abort and any exception.
            opLock.unlock()
        }
    }
}
