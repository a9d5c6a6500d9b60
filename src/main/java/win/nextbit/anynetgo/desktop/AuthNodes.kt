/*
 * Fetches the node list for the given gateways through the Windows or macOS backend, passing
 * revocation, device-limit, missing-key and expired-session events on to the controller.
 */
package win.nextbit.anynetgo.desktop

import win.nextbit.anynetgo.shared.presentation.NodeListData

suspend fun listAuthNodes(
    controller: DesktopTunnelController,
    gws: List<String>,
    token: String,
    onWorkingGateway: (String) -> Unit,
): NodeListData? {
    // Each wrapper reads the controller's handler only when it fires, so a handler set later is
    // used and an unset one is skipped.
    val onRevoked: (reason: String) -> Unit = { reason -> controller.onDeviceRevoked?.invoke(reason) }
    val onDeviceLimit: () -> Unit = { controller.onDeviceLimit?.invoke() }
    val onNoDeviceKey: () -> Unit = { controller.onNoDeviceKey?.invoke() }
    val onSessionExpired: () -> Unit = { controller.onSessionExpired?.invoke() }
    return if (isWindows()) {
        WindowsListNodes.run(gws, token, onRevoked, onDeviceLimit, onNoDeviceKey, onSessionExpired, onWorkingGateway)
    } else {
        MacDaemon.listNodes(gws, token, onRevoked, onDeviceLimit, onNoDeviceKey, onSessionExpired, onWorkingGateway)
    }
}
