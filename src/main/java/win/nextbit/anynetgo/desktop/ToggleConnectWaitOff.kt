/*
 * Suspends until the controller's status flow emits Off; it has no timeout of its own, so
 * toggleConnect bounds it.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.coroutines.flow.first
import win.nextbit.anynetgo.shared.model.TunnelStatus

internal suspend fun waitForOff(controller: DesktopTunnelController): TunnelStatus =
    controller.status.first { isOff(it) }
