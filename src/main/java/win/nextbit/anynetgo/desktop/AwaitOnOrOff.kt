package win.nextbit.anynetgo.desktop

import kotlinx.coroutines.flow.first
import win.nextbit.anynetgo.shared.model.TunnelStatus

/** Next status of the tunnel that is either On or Off. */
internal suspend fun awaitOnOrOff(controller: DesktopTunnelController): TunnelStatus =
    controller.status.first { it == TunnelStatus.On || it == TunnelStatus.Off }
