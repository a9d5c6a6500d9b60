/*
 * Wraps the country-lookup database: callers read its origin, status and file info, replace it
 * from a URL or remove it, then map hosts to country codes.
 */
package win.nextbit.anynetgo.shared.presentation

/** 国家定位数据库的来源。 */
enum class GeoOrigin { None, Bundled, Downloaded }

/** 数据库文件的大小(字节)与构建时间(秒)。 */
data class GeoFileInfo(val sizeBytes: Long, val buildEpochSeconds: Long)

/** 国家定位数据库:安装/更新/删除,以及把主机解析到国家码。 */
interface GeoStore {
    val origin: GeoOrigin
    val statusLabel: String
    val isAvailable: Boolean
    var sourceUrl: String
    fun fileInfo(): GeoFileInfo?
    suspend fun update(url: String): Result<Unit>
    fun remove()
    suspend fun resolveHosts(hosts: List<String>)
    fun countryForHost(host: String): String?
}
