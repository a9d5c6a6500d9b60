/*
 * Picks the API center URL and remembers the last reachable one in the key-value store, so later
 * calls skip probing.
 */
package win.nextbit.anynetgo.shared.apicenter

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import kotlinx.coroutines.CancellationException
import win.nextbit.anynetgo.shared.store.KeyValueStore

/** 选出可用的 API 中心:先用上次可用的一个,否则依次探测 [ApiConstants.API_CENTER_URLS]。 */
class ApiCenterResolver(private val http: HttpClient, private val prefs: KeyValueStore) {
    /** 任何 HTTP 应答都算可达;全部不可达时抛出。 */
    suspend fun resolve(): String {
        val candidates = ApiConstants.API_CENTER_URLS
        // A remembered URL that is no longer among the candidates is ignored and probing starts
        // over.
        prefs.getString(KEY)?.takeIf { it in candidates }?.let { return it }
        for (c in candidates) {
            try {
                // Any response, even an error status, counts as reachable; only an exception moves
                // on to the next candidate.
                http.get(c)
                prefs.putString(KEY, c)
                return c
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }
        throw java.io.IOException("API 中心不可达")
    }

    /** 记下的 API 中心请求失败时调用,下次重新探测。 */
    fun forget() = prefs.remove(KEY)

    private companion object {
        const val KEY = "anynetgo.apicenter.last"
    }
}
