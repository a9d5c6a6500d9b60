/*
 * Measures one GET per host and classifies the result. Any completed response, even 404 or 500,
 * counts as reachable with the elapsed milliseconds, while any thrown exception counts as
 * unreachable with its message.
 */
package win.nextbit.anynetgo.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import kotlinx.coroutines.CancellationException

/** 站点可达性:对站点首页发一次请求,任何 HTTP 应答都算可达。 */
object SiteReachability {
    sealed interface Outcome {
        data class Reachable(val ms: Int) : Outcome
        data class Unreachable(val reason: String) : Outcome
    }

    /** [host] 不带协议时按 https 访问。 */
    suspend fun probe(client: HttpClient, host: String): Outcome {
        val url = if ("://" in host) host else "https://$host/"
        val start = System.nanoTime()
        return try {
            client.get(url)
            Outcome.Reachable(((System.nanoTime() - start) / 1_000_000).toInt())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Outcome.Unreachable(e.message ?: e::class.simpleName.orEmpty())
        }
    }
}
