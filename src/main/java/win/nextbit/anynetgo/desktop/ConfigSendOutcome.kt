/*
 * Guards one config send with a generation check: when the controller's configGen no longer equals
 * gen it returns Superseded, otherwise it delegates to sendOnce with method, payload and waitMs.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.serialization.json.JsonObject

private class ConfigSendOutcome(
    private val controller: DesktopTunnelController,
    private val gen: Long,
    private val method: String,
    private val payload: JsonObject,
    private val waitMs: Long
) {
    suspend operator fun invoke(): DesktopTunnelController.SendOutcome {
        // A newer config generation makes this send obsolete
        if (controller.configGen.get() != gen) return DesktopTunnelController.SendOutcome.Superseded
        return controller.sendOnce(method, payload, waitMs)
    }
}
