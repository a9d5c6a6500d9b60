/*
 * Disconnects the tunnel and waits up to 2500 ms for it to report off.
 */
package win.nextbit.anynetgo.desktop

internal suspend fun awaitDisconnectOff(controller: DesktopTunnelController): Boolean =
    controller.disconnectAndAwaitOff(2500)
