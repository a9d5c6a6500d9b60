/*
 * Asks the tunnel controller to refresh its status each time it is invoked.
 */
package win.nextbit.anynetgo.desktop

class RefreshStatusAction(
    private val controller: DesktopTunnelController,
) {
    suspend operator fun invoke() {
        controller.refreshStatus()
    }
}
