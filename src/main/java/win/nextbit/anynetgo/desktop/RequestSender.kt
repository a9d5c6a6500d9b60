/*
 * Writes one request envelope with the given id, method and payload, either getting a transport
 * through ensureTransport when openIfNeeded is set or using the controller's current one.
 */
package win.nextbit.anynetgo.desktop

import java.io.IOException

import kotlinx.serialization.json.JsonObject

private class RequestSender(
    private val openIfNeeded: Boolean,
    private val controller: DesktopTunnelController,
    private val id: Long,
    private val method: String,
    private val payload: JsonObject
) {
    suspend operator fun invoke() {
        val transport = if (openIfNeeded) {
            controller.ensureTransport()
        } else {
            // With no existing transport this fails with IOException instead of connecting.
            controller.transport ?: throw IOException("没有已建立的传输")
        }
        transport.write(Envelope(kind = "request", id = id, method = method, payload = payload))
    }
}
