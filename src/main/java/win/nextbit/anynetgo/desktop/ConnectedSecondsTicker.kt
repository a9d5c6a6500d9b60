/*
 * Resets the controller's connected-seconds counter to zero, then, only while the status is On,
 * adds one each second.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.coroutines.delay
import win.nextbit.anynetgo.shared.model.TunnelStatus

private class ConnectedSecondsTicker(private val controller: DesktopTunnelController) {
    suspend operator fun invoke(status: TunnelStatus) {
        controller._connectedSeconds.value = 0L
        if (status == TunnelStatus.On) {
            // Never returns on its own; it ends only when the calling coroutine is cancelled,
            // which delay observes.
            while (true) {
                delay(1000L)
                controller._connectedSeconds.value = controller._connectedSeconds.value + 1L
            }
        }
    }
}
