/*
 * Fetches update manifests in order and compares the matching platform entry with the running
 * build. check walks the manifest URLs. fetch turns any HTTP or parse failure into null, so the
 * next URL is tried. The first manifest that parses decides the result, and pickNotes chooses the
 * release notes for the UI language.
 */
package win.nextbit.anynetgo.shared.update

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/** 读更新清单,与当前 build 比较。 */
class VersionChecker(private val http: HttpClient) {

    /**
     * 依次试 [manifestUrls],第一个回 200 且能解析的清单说了算;
     * 取 [platforms] 中第一个清单里有的渠道。全部失败 → [UpdateState.Unknown]。
     */
    suspend fun check(platforms: List<String>, build: Int, manifestUrls: List<String>, lang: String): UpdateState {
        for (url in manifestUrls) {
            val manifest = fetch(url) ?: continue
            // A manifest without any of our channels has nothing newer for us.
            val entry = platforms.firstNotNullOfOrNull { manifest.platforms[it] } ?: return UpdateState.UpToDate
            // An equal build counts as up to date; only a strictly higher build is offered.
            if (entry.build <= build) return UpdateState.UpToDate
            // mandatory when the running build is below minBuild; e.g. running build 40 against
            // entry build 42 with minBuild 41 is mandatory.
            return UpdateState.Available(
                version = entry.version,
                build = entry.build,
                url = entry.url,
                mirrors = entry.mirrors,
                size = entry.size,
                sha256 = entry.sha256,
                notes = pickNotes(entry.notes, lang),
                mandatory = build < entry.minBuild,
            )
        }
        return UpdateState.Unknown
    }

    private suspend fun fetch(url: String): Manifest? =
        try {
            val resp = http.get(url)
            // Only exactly 200 counts; any other status, such as 204 or 206, is treated like an
            // error.
            if (resp.status != HttpStatusCode.OK) null else json.decodeFromString<Manifest>(resp.bodyAsText())
        } catch (e: CancellationException) {
            // Rethrown so that cancelling check stops it rather than moving on to the next URL.
            throw e
        } catch (e: Exception) {
            null
        }

    /** notes 可为字符串,或按语言分键的对象:取 [lang] 前缀匹配的一项,否则第一项。 */
    private fun pickNotes(notes: JsonElement?, lang: String): String = when (notes) {
        is JsonPrimitive -> notes.content
        is JsonObject -> (notes.entries.firstOrNull { lang.startsWith(it.key, ignoreCase = true) } ?: notes.entries.firstOrNull())
            ?.value?.jsonPrimitive?.content.orEmpty()
        else -> ""
    }

    /**
     * A missing platforms map decodes as empty, which check reports as up to date.
     */
    @Serializable
    private data class Manifest(val platforms: Map<String, Entry> = emptyMap())

    /**
     * version, build and url have no defaults, so an entry missing any of them fails the whole
     * manifest and the next URL is tried.
     */
    @Serializable
    private data class Entry(
        val version: String,
        val build: Int,
        val minBuild: Int = 0,
        val url: String,
        val mirrors: List<String> = emptyList(),
        val size: Long = 0,
        val sha256: String = "",
        val notes: JsonElement? = null,
    )

    private companion object {
        /**
         * Extra fields are ignored, so manifests with added keys still parse.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
