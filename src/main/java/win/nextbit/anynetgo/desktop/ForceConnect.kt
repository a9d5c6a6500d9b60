/*
 * Waits for the tunnel status to settle on On or Off; the internal variant first applies the
 * configuration, then waits up to eight seconds, and releases the operation lock.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import win.nextbit.anynetgo.shared.geo.GeoRuleSetStore
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Suspends until the controller's status settles on a terminal value
 * (On or Off) and returns it.
 */
suspend fun forceConnect(controller: DesktopTunnelController): TunnelStatus {
    return controller.status.first { it == TunnelStatus.On || it == TunnelStatus.Off }
}

/**
 * The caller must already hold opLock, because this function unlocks it.
 */
internal suspend fun forceConnect(
    scope: CoroutineScope,
    viewModel: AppViewModel,
    controller: DesktopTunnelController,
    proxyState: DesktopProxyState,
    auth: DesktopAuthService,
    geoRuleSets: GeoRuleSetStore,
    opLock: Mutex,
) {
    try {
        applyConfig(scope, viewModel, controller, proxyState, auth, geoRuleSets, false)
        // A timeout yields null, which is ignored, so the lock is still released if the status
        // never settles.
        withTimeoutOrNull(8_000) {
            controller.status.first { it == TunnelStatus.On || it == TunnelStatus.Off }
        }
    } finally {
        opLock.unlock()
    }
}
