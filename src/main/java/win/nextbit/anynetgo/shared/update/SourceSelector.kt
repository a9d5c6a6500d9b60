/*
 * Picks which update source to download from. rank times a short ranged GET against every
 * candidate in parallel and orders the candidates fastest first. freshWinner and rememberWinner
 * keep the last successful source in a KeyValueStore for six hours, so callers can skip probing.
 * The stored value is a timestamp and a URL joined by a newline: rememberWinner writes it and
 * freshWinner parses it back.
 */
package win.nextbit.anynetgo.shared.update

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import win.nextbit.anynetgo.shared.store.KeyValueStore

/** 更新源选择:实测下载速度排序,并记住上次成功的源。 */
object SourceSelector {
    private const val WINNER_KEY = "anynetgo.update.sourceWinner" // "<毫秒>\n<url>"
    private const val WINNER_TTL_MS = 6 * 60 * 60 * 1000L
    private const val SAMPLE_MAX = 256 * 1024L
    /**
     * Hard cap per probe; a slow source is rated on whatever arrived by then.
     */
    private const val PROBE_CAP_MS = 4_000L

    /** 记住的赢家:仍在 [candidates] 中且不足 6 小时才返回,否则 null。 */
    fun freshWinner(prefs: KeyValueStore, candidates: List<String>, nowMs: Long): String? {
        // A missing key, no newline or a non-numeric timestamp all yield null.
        val (at, url) = prefs.getString(WINNER_KEY)?.split('\n', limit = 2)?.takeIf { it.size == 2 } ?: return null
        val age = nowMs - (at.toLongOrNull() ?: return null)
        // Age must fall in [0, 6 h), so a timestamp in the future is rejected too; e.g. stored
        // 1000 and now 21,601,000 is just expired.
        return url.takeIf { it in candidates && age in 0 until WINNER_TTL_MS }
    }

    fun rememberWinner(prefs: KeyValueStore, url: String, nowMs: Long) {
        prefs.putString(WINNER_KEY, "$nowMs\n$url")
    }

    /**
     * 在 [scope] 中并发(至多 [maxConcurrent] 个)下载每个源的前 min(expectSize, 256 KiB) 字节测速。
     * 返回 (按速度从快到慢的源,失败的按原顺序排在最后; 每个源一行可读的测速结果)。
     */
    suspend fun rank(
        scope: CoroutineScope,
        http: HttpClient,
        candidates: List<String>,
        expectSize: Long,
        maxConcurrent: Int,
    ): Pair<List<String>, List<String>> {
        // E.g. expectSize 100,000 probes 100,000 bytes; unknown or larger sizes probe 262,144.
        val sample = if (expectSize > 0) minOf(expectSize, SAMPLE_MAX) else SAMPLE_MAX
        // Semaphore needs maxConcurrent of at least 1.
        val gate = Semaphore(maxConcurrent)
        val speeds = candidates.map { url ->
            scope.async { gate.withPermit { measure(http, url, sample) } }
        }.awaitAll()
        // sortedBy is stable, so failed sources keep their original order.
        val ranked = candidates.indices.sortedBy { -(speeds[it] ?: -1.0) }.map { candidates[it] }
        // One line per candidate in input order, labelled by URL host, or by the whole URL when
        // there is no host or it fails to parse.
        val samples = candidates.mapIndexed { i, url ->
            val host = runCatching { URI(url).host }.getOrNull() ?: url
            "$host: " + (speeds[i]?.let(::human) ?: "failed")
        }
        return ranked to samples
    }

    /** 字节每秒;出错或一个字节也没收到 → null。到时限仍未收完,按已收到的计。 */
    private suspend fun measure(http: HttpClient, url: String, sample: Long): Double? {
        val start = System.nanoTime()
        var got = 0L
        try {
            withTimeoutOrNull(PROBE_CAP_MS) {
                // Requests exactly sample bytes, e.g. bytes=0-262143; a server that ignores the
                // range is still read only up to sample.
                http.prepareGet(url) { header(HttpHeaders.Range, "bytes=0-${sample - 1}") }.execute { resp ->
                    if (!resp.status.isSuccess()) return@execute
                    val ch = resp.bodyAsChannel()
                    val buf = ByteArray(16 * 1024)
                    while (got < sample) {
                        // Never reads past sample, so a 200 carrying the full file is cut off at
                        // the sample length.
                        val n = ch.readAvailable(buf, 0, minOf(buf.size.toLong(), sample - got).toInt())
                        if (n < 0) break
                        got += n
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        if (got == 0L) return null
        // Wall time includes connection setup, e.g. 262,144 bytes in 0.5 s is 524,288 B/s.
        return got / ((System.nanoTime() - start) / 1e9)
    }

    /**
     * Decimal units: 524,288 B/s shows as "524 KB/s" and 2,500,000 as "2.5 MB/s".
     */
    private fun human(bps: Double): String = when {
        bps >= 1_000_000 -> String.format(Locale.ROOT, "%.1f MB/s", bps / 1_000_000)
        else -> String.format(Locale.ROOT, "%.0f KB/s", bps / 1_000)
    }
}
