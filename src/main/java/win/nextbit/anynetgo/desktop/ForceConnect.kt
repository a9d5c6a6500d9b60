package win.nextbit.anynetgo.desktop

import kotlinx.coroutines.flow.first

import win.nextbit.anynetgo.shared.model.TunnelStatus

/**
 * Suspends until the controller's status settles on a terminal value
 * (On or Off) and returns it.
 */
suspend fun forceConnect(controller: DesktopTunnelController): TunnelStatus {
    // Any status other than On or Off is skipped while waiting.
    return controller.status.first { it == TunnelStatus.On || it == TunnelStatus.Off }
}
