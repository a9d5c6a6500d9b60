/*
 * Writes one disconnect request with a fresh id, returning false instead of throwing when the
 * write fails.
 */
package win.nextbit.anynetgo.desktop

private class DisconnectWriter(private val transport: IpcTransport, private val controller: DesktopTunnelController) {
    fun write(): Boolean {
        return runCatching {
            transport.write(Envelope("request", controller.ids.incrementAndGet(), "disconnect"))
        }.isSuccess
    }
}
