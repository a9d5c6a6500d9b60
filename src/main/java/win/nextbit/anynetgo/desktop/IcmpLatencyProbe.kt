/*
 * Measures round-trip time to a host in whole milliseconds through isReachable, returning null
 * when unreachable, timed out or on any error, including failed name lookup.
 */
package win.nextbit.anynetgo.desktop

import java.net.InetAddress

private class IcmpLatencyProbe(private val host: String, private val timeoutMs: Int) {
    operator fun invoke(): Int? {
        return try {
            val addr = InetAddress.getByName(host)
            // The clock starts after name resolution, so lookup time is excluded.
            val t0 = System.nanoTime()
            // A reply of 400 µs truncates to 0 and is raised to 1, so success never reports 0.
            if (addr.isReachable(timeoutMs)) {
                ((System.nanoTime() - t0) / 1_000_000).toInt().coerceAtLeast(1)
            } else {
                null
            }
        } catch (e: Throwable) {
            null
        }
    }
}
