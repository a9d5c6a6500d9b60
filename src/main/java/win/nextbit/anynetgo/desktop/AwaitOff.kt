package win.nextbit.anynetgo.desktop

import kotlinx.coroutines.flow.first
import win.nextbit.anynetgo.shared.model.TunnelStatus

/** Suspends until the tunnel reports Off. */
internal suspend fun awaitOff(controller: DesktopTunnelController): TunnelStatus =
    controller.status.first { it == TunnelStatus.Off }
