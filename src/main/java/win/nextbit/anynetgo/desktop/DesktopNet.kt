/*
 * Chooses a loopback TCP port, reusing a live active one or scanning upward for a port that both
 * binds and refuses connections.
 */
package win.nextbit.anynetgo.desktop

import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

// Falls back to start when no port in the range is free.
fun findFreeLoopbackPort(start: Int = 16101, max: Int = 65535): Int {
    for (p in start..max) {
        // A bind failure yields false, and the socket closes before the listener check runs.
        val free = runCatching { ServerSocket().use { it.reuseAddress = false; it.bind(InetSocketAddress("127.0.0.1", p)); true } }.getOrDefault(false)
        if (free && !someoneListening(p)) return p
    }
    return start
}

private fun someoneListening(port: Int): Boolean {
    return runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 100); true } }.getOrDefault(false)
}


fun pickSystemProxyPort(active: Int, connectionAlive: Boolean, probe: () -> Int = { findFreeLoopbackPort() }): Int {
    // An active value of 0, or a dead connection, always triggers the probe.
    return if (active > 0 && connectionAlive) active else probe()
}
