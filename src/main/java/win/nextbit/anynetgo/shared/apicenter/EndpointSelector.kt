/*
 * Races gateway probes inside a single coroutine scope.
 */
package win.nextbit.anynetgo.shared.apicenter

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import java.io.IOException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** 并发探测网关(`/api/v1/guest/ping` 应答 200 即可达),返回最先应答者;都不可达时抛出。 */
class EndpointSelector(private val http: HttpClient) {
    suspend fun select(pool: List<String>): String = coroutineScope {
        // Capacity equals the pool size, so every successful probe can send without suspending.
        val winners = Channel<String>(pool.size)
        val probes = pool.map { gw ->
            launch {
                val ok = withTimeoutOrNull(PROBE_MS) {
                    runCatching { http.get("$gw/api/v1/guest/ping").status.value == 200 }.getOrDefault(false)
                } ?: false
                if (ok) winners.send(gw)
            }
        }
        // Closing once all probes end lets receiveCatching return a closed result when none
        // succeeded instead of waiting forever; an empty pool closes at once, so select throws.
        launch { probes.joinAll(); winners.close() }
        val first = winners.receiveCatching().getOrNull()
        // Cancels the remaining probes so coroutineScope can return without waiting for them.
        coroutineContext.cancelChildren()
        first ?: throw IOException("没有可达的网关")
    }

    private companion object {
        const val PROBE_MS = 5_000L
    }
}
