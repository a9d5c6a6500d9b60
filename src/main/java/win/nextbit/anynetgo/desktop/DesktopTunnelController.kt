package win.nextbit.anynetgo.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket

class DesktopTunnelController {
    /**
     * TCP connect 耗时探测:测目标 [host]:[port] 握手完成时延(ms,至少 1),连不上返回 null。
     */
    suspend fun tcpLatency(host: String, port: Int, timeoutMs: Int): Int? = withContext(Dispatchers.IO) {
        // Any failure, including timeout or an unresolvable host, yields null; a sub-millisecond
        // connect still reports 1, so callers never see 0.
        try {
            val t0 = System.nanoTime(); Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            ((System.nanoTime() - t0) / 1_000_000).toInt().coerceAtLeast(1)
        } catch (_: Throwable) { null }
    }
}
