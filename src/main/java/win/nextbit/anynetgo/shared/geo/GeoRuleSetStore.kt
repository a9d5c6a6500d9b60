/*
 * Manages .srs rule-set files in one directory, with their bookkeeping in a key-value store. The
 * store keeps the seed stamp, a newline-joined library tag list, and custom URLs and download
 * times under per-tag key prefixes. A tag counts as usable only when its file exists and is
 * non-empty, and region usability and the file map handed to the core are both derived from that.
 * Downloads resolve a URL first and then stream into a .part file that is renamed into place.
 */
package win.nextbit.anynetgo.shared.geo

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import win.nextbit.anynetgo.shared.store.KeyValueStore

/**
 * 规则集文件存储:[dir] 下每个 tag 一个 `<tag>.srs`。
 *
 *  - 内置([BUILTIN_TAGS]):随包带,由 [seed] 写入;
 *  - 规则库:用户添加的国家(geoip-xx)与站点(geosite-xx)tag,列表与自定义地址存于 [kv],按需下载。
 *
 * 默认下载地址取 [DEFAULT_BASE](系统属性 `anynetgo.rulesets` 可改指它处),geoip 与 geosite 各一个目录。
 */
class GeoRuleSetStore(private val dir: File, private val kv: KeyValueStore) {
    /**
     * Selects whether a listing or region lookup uses the fixed built-in tags or the user's
     * library.
     */
    enum class Source { LIBRARY, BUILTIN }

    /**
     * downloadedAtEpochMs is null for any tag never fetched through download, which includes
     * freshly seeded built-ins.
     */
    data class RuleSetInfoLocal(val tag: String, val sizeBytes: Long, val downloadedAtEpochMs: Long?)

    /** 规则模式可选的地区;[usable] = 其规则集都已在本机。 */
    data class Region(val code: String, val usable: Boolean)

    private fun file(tag: String) = File(dir, "$tag.srs")

    /** 随包版本 [bundleStamp] 变化或有内置文件缺失时,用 [reader] 取到的字节重写内置规则集。 */
    fun seed(bundleStamp: String, reader: (tag: String) -> ByteArray?) {
        /**
         * Re-seeding runs when the stamp differs or any built-in file is absent, so a deleted
         * built-in file is restored on the next call even with an unchanged stamp.
         */
        if (kv.getString(K_STAMP) == bundleStamp && BUILTIN_TAGS.all { file(it).isFile }) return
        dir.mkdirs()
        /**
         * A tag for which reader returns null keeps whatever file it had; if that file is missing,
         * the all-files check makes the next seed call try again.
         */
        for (tag in BUILTIN_TAGS) reader(tag)?.let { file(tag).writeBytes(it) }
        kv.putString(K_STAMP, bundleStamp)
    }

    /** 已在本机(文件非空)的全部 tag。 */
    fun usableTags(): Set<String> =
        dir.listFiles { f -> f.name.endsWith(".srs") && f.length() > 0 }.orEmpty().map { it.name.removeSuffix(".srs") }.toSet()

    /** 内置地区,或规则库里国家 tag 对应的地区;[tagsFor] 给出一个地区要用的规则集。 */
    fun regionCandidates(source: Source, tagsFor: (String) -> Collection<String>): List<Region> {
        // Library regions come only from geoip- tags; a geosite-only library adds no region.
        val codes = if (source == Source.BUILTIN) BUILTIN_REGIONS else countryCodes()
        val usable = usableTags()
        // A region whose tagsFor result is empty counts as usable, because all over an empty
        // collection is true.
        return codes.map { Region(it, tagsFor(it).all { tag -> tag in usable }) }
    }

    fun list(source: Source): List<RuleSetInfoLocal> =
        (if (source == Source.BUILTIN) BUILTIN_TAGS else libraryTags()).map {
            // A missing file reports size 0.
            RuleSetInfoLocal(it, file(it).length(), kv.getString(K_DOWNLOADED + it)?.toLongOrNull())
        }

    /**
     * Blank lines are dropped, so an empty stored string yields an empty list.
     */
    fun libraryTags(): List<String> = kv.getString(K_LIBRARY)?.lines()?.filter(String::isNotBlank).orEmpty()

    fun addLibraryTag(tag: String) {
        // Adding a tag already present is a no-op, which keeps the list free of duplicates.
        if (tag !in libraryTags()) kv.putString(K_LIBRARY, (libraryTags() + tag).joinToString("\n"))
    }

    fun setCustomURL(url: String, tag: String) {
        // A blank URL removes the override so resolveURL falls back to the prefix-based default.
        if (url.isBlank()) kv.remove(K_URL + tag) else kv.putString(K_URL + tag, url.trim())
    }

    /** 从规则库移除,连同其文件与自定义地址。 */
    fun removeLibraryTag(tag: String) {
        kv.putString(K_LIBRARY, (libraryTags() - tag).joinToString("\n"))
        kv.remove(K_URL + tag)
        kv.remove(K_DOWNLOADED + tag)
        file(tag).delete()
    }

    /** 自定义地址优先,否则按 tag 前缀取默认地址;[mirror] 非空时作为前缀加在地址前。无地址为 null。 */
    fun resolveURL(tag: String, mirror: String): String? {
        // A custom URL wins for any tag; without one, only geoip- and geosite- tags get a default,
        // and anything else resolves to null.
        val url = kv.getString(K_URL + tag) ?: when {
            tag.startsWith("geoip-") -> "$DEFAULT_BASE/geoip/$tag.srs"
            tag.startsWith("geosite-") -> "$DEFAULT_BASE/geosite/$tag.srs"
            else -> return null
        }
        // The mirror is trimmed of trailing slashes and joined with one slash, so the mirror
        // prefix is followed by the full original URL, scheme included; a custom URL is prefixed
        // the same way.
        return if (mirror.isBlank()) url else mirror.trim().trimEnd('/') + "/" + url
    }

    /** 下载到临时文件,完整后替换;[onProgress] 报 0..1。失败返回 false,原文件不动。 */
    fun download(tag: String, url: String, onProgress: (Float) -> Unit): Boolean = runCatching {
        dir.mkdirs()
        // Connect and read timeouts are 15 s and 60 s; a stalled read throws and fails the
        // download.
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        // The .part name does not end in .srs, so usableTags never lists a half-written file.
        val tmp = File(dir, "$tag.srs.part")
        var done = 0L
        try {
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
            val total = conn.contentLengthLong
            conn.inputStream.use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Progress is reported only when the server sends a length; with 32768
                        // bytes expected, the first full 16 KiB buffer reports 0.5.
                        if (total > 0) onProgress(done.toFloat() / total)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
        // A response with no body is a failure, so an empty file never replaces a good one.
        if (done == 0L) throw IOException("空文件")
        if (!tmp.renameTo(file(tag))) throw IOException("无法写入 ${file(tag)}")
        // The time is recorded only after the rename succeeds; onProgress(1f) then runs even when
        // no length was known.
        kv.putString(K_DOWNLOADED + tag, System.currentTimeMillis().toString())
        onProgress(1f)
    }.onFailure { File(dir, "$tag.srs.part").delete() }.isSuccess

    /** 重新下载规则库里的每个 tag,返回更新成功的。 */
    fun updateLibrary(mirror: String): List<String> =
        libraryTags().filter { tag -> resolveURL(tag, mirror)?.let { download(tag, it) {} } == true }

    /** 交给内核的本地规则集:tag → 文件路径(只含已在本机的)。 */
    fun allRuleSetFiles(): Map<String, String> = usableTags().associateWith { file(it).absolutePath }

    /**
     * For example, a library tag geoip-jp yields the region code jp.
     */
    private fun countryCodes(): List<String> = libraryTags().filter { it.startsWith("geoip-") }.map { it.removePrefix("geoip-") }

    /**
     * BUILTIN_TAGS must be kept in step with BUILTIN_REGIONS, because seed and the built-in
     * listing read only these tags.
     */
    companion object {
        /** 内置地区及其规则集(见 regionRoutingFor)。 */
        val BUILTIN_REGIONS = listOf("cn")
        val BUILTIN_TAGS = listOf("geoip-cn", "geosite-cn")

        /**
         * Recomputed on every access, so changing the system property at runtime changes later
         * default URLs.
         */
        val DEFAULT_BASE: String
            get() = (System.getProperty("anynetgo.rulesets") ?: "https://rulesets.example/rule-set").trimEnd('/')

        private const val K_STAMP = "anynetgo.ruleSets.seedStamp"
        private const val K_LIBRARY = "anynetgo.ruleSets.library"
        /**
         * K_URL and K_DOWNLOADED are key prefixes: the tag is appended to form the per-tag key.
         */
        private const val K_URL = "anynetgo.ruleSets.url."
        private const val K_DOWNLOADED = "anynetgo.ruleSets.downloadedAt."
    }
}
