/*
 * Toggles the tunnel: it disconnects when the tunnel is on, otherwise it requests a missing region
 * download or applies the config and waits for on or off. The caller must already hold opLock.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import win.nextbit.anynetgo.shared.geo.GeoRuleSetStore
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun toggleConnect(
    viewModel: AppViewModel,
    controller: DesktopTunnelController,
    proxyState: DesktopProxyState,
    scope: CoroutineScope,
    auth: DesktopAuthService,
    geoRuleSets: GeoRuleSetStore,
    opLock: Mutex,
) {
    try {
        if (viewModel.state.value.tunnel == TunnelStatus.On) {
            controller.disconnect()
            proxyState.activePort.value = 0
            viewModel.dismissImportantNotice()
            // A timeout gives null, so the toggle returns within 3 seconds even if Off never
            // arrives.
            withTimeoutOrNull(3_000) { waitForOff(controller) }
            return
        }
        val needDownload = viewModel.autoRegionNeedingDownload()
        // A needed download ends this connect attempt without applying the config.
        if (needDownload != null) {
            viewModel.requestRegionDownload(needDownload)
            return
        }
        applyConfig(scope, viewModel, controller, proxyState, auth, geoRuleSets, false)
        withTimeoutOrNull(8_000) { waitForOnOrOff(controller) }
    } finally {
        // The lock is released on every path, including early returns and exceptions.
        opLock.unlock()
    }
}
