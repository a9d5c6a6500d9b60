/*
 * Serves country codes for hostnames from an MMDB database, reading a downloaded file in baseDir
 * when it exists and the classpath resource otherwise. loadReader parses whichever bytes win once,
 * then keeps the reader and their size until update or remove clears them. Those two calls also
 * empty the host-to-country map, so the next lookup uses the new source. countryForHost only reads
 * that map, so resolveHosts must first resolve each host by DNS and look up its address.
 */
package win.nextbit.anynetgo.desktop

import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import win.nextbit.anynetgo.shared.config.MmdbReader
import win.nextbit.anynetgo.shared.presentation.GeoFileInfo
import win.nextbit.anynetgo.shared.presentation.GeoOrigin
import win.nextbit.anynetgo.shared.presentation.GeoStore
import win.nextbit.anynetgo.shared.store.KeyValueStore

/**
 * 国家定位文件存储+解析+查询(桌面版)。
 *
 *  - 状态:[GeoOrigin.None] 未安装 / [GeoOrigin.Bundled] 当前读内置资源 /
 *    [GeoOrigin.Downloaded] 当前读已下载文件。
 *  - 读取优先级:**已下载文件 > 内置资源 mmdb**(类路径 `/GeoLite2-Country.mmdb`)。
 *    删除已下载文件即自动回到内置。
 *  - 解析:经 [MmdbReader] 解析。
 *  - DNS/查询:对主机名做一次系统 DNS,缓存国家码。
 *
 * [baseDir] 是存放已下载文件的目录。
 */
class DesktopGeoStore(
    baseDir: File,
    /** 用于持久化"下载地址"。 */
    private val prefs: KeyValueStore,
) : GeoStore {

    private companion object {
        /** 下载地址在 prefs 中的 key。 */
        const val URL_KEY = "anynetgo.geoCountryURL"
        const val ASSET = "GeoLite2-Country.mmdb"
    }

    private val localFile = File(baseDir, "geolite2-country.mmdb")

    private val hasDownloaded: Boolean get() = localFile.exists()

    /**
     * Any read error gives null, the same as a missing resource. The resource is read in full on
     * every call, including each origin check.
     */
    private fun bundledBytes(): ByteArray? = runCatching {
        javaClass.getResourceAsStream("/$ASSET")?.use { it.readBytes() }
    }.getOrNull()

    /**
     * Worked out on every access rather than cached, so writing or deleting the file changes the
     * result at once.
     */
    override val origin: GeoOrigin
        get() = when {
            hasDownloaded -> GeoOrigin.Downloaded
            bundledBytes() != null -> GeoOrigin.Bundled
            else -> GeoOrigin.None
        }

    override val statusLabel: String
        get() = when (origin) {
            GeoOrigin.Downloaded -> "已更新"
            GeoOrigin.Bundled -> "内置"
            GeoOrigin.None -> "未安装"
        }

    override val isAvailable: Boolean get() = origin != GeoOrigin.None

    override var sourceUrl: String
        get() = prefs.getString(URL_KEY).orEmpty()
        set(v) { prefs.putString(URL_KEY, v) }

    /** 当前生效字节数组(已下载文件 > 内置资源)。 */
    private fun effectiveBytes(): ByteArray? = if (hasDownloaded) {
        runCatching { localFile.readBytes() }.getOrNull()
    } else {
        bundledBytes()
    }

    // Reader 一次解析后缓存。
    @Volatile private var reader: MmdbReader? = null
    @Volatile private var readerLoaded = false
    /**
     * Byte count of whatever loadReader last read, or 0 when no source was found.
     */
    private var loadedSize: Long = 0L

    // Written on IO threads by resolveHosts, read on the UI thread.
    private val cache: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    /**
     * Loads only once until update or remove resets readerLoaded. A null result, from missing
     * bytes or a failed parse, is also kept, so the load is not retried in between.
     */
    private fun loadReader(): MmdbReader? {
        if (!readerLoaded) {
            val bytes = effectiveBytes()
            loadedSize = bytes?.size?.toLong() ?: 0L
            reader = bytes?.let { MmdbReader.parse(it) }
            readerLoaded = true
        }
        return reader
    }

    override fun fileInfo(): GeoFileInfo? =
        loadReader()?.let { GeoFileInfo(loadedSize, it.buildEpochSeconds) }

    override suspend fun update(url: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Only a prefix test on the trimmed text, so "https" also passes.
            require(url.trim().startsWith("http")) { "URL 无效" }
            val conn = URL(url.trim()).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 60000
            conn.instanceFollowRedirects = true
            val data = try {
                // A non-2xx status throws inside runCatching, so update returns a failure Result
                // and nothing is written.
                check(conn.responseCode in 200..299) { "下载失败" }
                conn.inputStream.readBytes()
            } finally {
                conn.disconnect()
            }
            // 先校验再落盘,坏文件不写入、避免污染
            require(MmdbReader.parse(data) != null) { "文件不是有效的 .mmdb(请提供未压缩的 GeoLite2-Country.mmdb)" }
            localFile.writeBytes(data)
            // Reset after the write, so the next loadReader parses the new file and countries from
            // the old data are dropped.
            reader = null
            readerLoaded = false
            cache.clear()
            sourceUrl = url.trim()
        }
    }

    /**
     * 删除已下载文件后自动回退内置(内置解析按需重建,故只需清 reader/缓存)。
     */
    override fun remove() {
        localFile.delete()
        reader = null
        readerLoaded = false
        cache.clear()
    }

    override suspend fun resolveHosts(hosts: List<String>) {
        if (loadReader() == null) return
        // Hosts already cached are skipped. Hosts whose DNS or country lookup failed are never
        // cached, so they are tried again on the next call.
        val pending = hosts.filter { it !in cache }
        if (pending.isEmpty()) return
        withContext(Dispatchers.IO) {
            for (h in pending) {
                val ip = runCatching { InetAddress.getByName(h).hostAddress }.getOrNull() ?: continue
                val country = loadReader()?.country(ip) ?: continue
                cache[h] = country
            }
        }
    }

    /**
     * Null until resolveHosts has stored a country for this exact host string.
     */
    override fun countryForHost(host: String): String? = cache[host]
}
