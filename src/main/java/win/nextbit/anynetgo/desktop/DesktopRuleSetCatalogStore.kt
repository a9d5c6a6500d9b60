/*
 * Keeps a remote catalog of geoip and geosite rule-set tags, plus a local JSON cache of it. fetch
 * downloads the catalog over HTTP, decodes it, and only then writes the raw body to the cache
 * file. load reads that file back through the same decode, so both paths yield the same Catalog
 * shape. The cache file is the only state shared between the two calls.
 */
package win.nextbit.anynetgo.desktop

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 远程规则集目录(ruleset-catalog.json)及其本地缓存。
 *
 * [load] 读上次缓存的目录,没有或解析失败时返回 null;[fetch] 拉取远程目录并尽力写回缓存。
 */
class DesktopRuleSetCatalogStore(dir: File) {

    data class Catalog(val geoip: List<String>, val geosite: List<String>)

    private val cacheFile = File(dir, "ruleset_catalog.json")
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Every failure, whether a read error, malformed JSON or a root that is not an object, becomes
     * null instead of an exception.
     */
    fun load(): Catalog? = runCatching {
        if (!cacheFile.exists()) return@runCatching null
        decode(cacheFile.readText())
    }.getOrNull()

    /**
     * Throws on a non-2xx status, on network errors or on a body that cannot be decoded; in those
     * cases the cache is left as it was.
     */
    fun fetch(url: String): Catalog {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            instanceFollowRedirects = true
        }
        val raw = try {
            if (conn.responseCode !in 200..299) throw IllegalStateException("下载失败(${conn.responseCode})")
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // This runs in finally, so the connection is released even when the status check
            // throws.
            conn.disconnect()
        }
        // Decoding comes before the cache write, so a body that fails to parse never overwrites a
        // good cached copy.
        val catalog = decode(raw)
        // 写缓存失败不影响本次返回的 catalog
        runCatching {
            cacheFile.parentFile?.mkdirs()
            cacheFile.writeText(raw)
        }
        return catalog
    }

    private fun decode(raw: String): Catalog {
        val root = json.parseToJsonElement(raw).jsonObject
        return Catalog(geoip = tags(root, "geoip"), geosite = tags(root, "geosite"))
    }

    /**
     * A missing key or a missing "tags" gives an empty list, and JSON null entries are dropped;
     * for example {"geoip":{"tags":["cn",null]}} yields ["cn"] for geoip and an empty list for
     * geosite.
     */
    private fun tags(root: JsonObject, key: String): List<String> =
        root[key]?.jsonObject?.get("tags")?.jsonArray
            ?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()

    companion object {
        const val DEFAULT_URL =
            "https://raw.githubusercontent.com/example-user/sing-geoip/main/ruleset-catalog.json"
    }
}
