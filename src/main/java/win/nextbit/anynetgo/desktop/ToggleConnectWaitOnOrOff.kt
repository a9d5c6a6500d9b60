/*
 * Suspends until the status flow emits On or Off; toggleConnect caps this wait at 8 seconds.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.coroutines.flow.first
import win.nextbit.anynetgo.shared.model.TunnelStatus

internal suspend fun waitForOnOrOff(controller: DesktopTunnelController): TunnelStatus =
    controller.status.first { isOnOrOff(it) }
