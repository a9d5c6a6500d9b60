/*
 * Describes the platform's rule-set store. It lists built-in and library sets, adds country or
 * site sets, and downloads them from the direct address or through a mirror. It also fetches a
 * remote catalog that supplies geosite tags.
 */
package win.nextbit.anynetgo.shared.presentation

/** 规则集的下载来源:直连默认地址,或经镜像前缀。 */
enum class GeoDownloadSource { Direct, Mirror }

/** 规则模式可选的地区;[usable] = 其规则集都已在本机。 */
data class RegionCandidate(val code: String, val usable: Boolean)

data class RuleSetInfo(val tag: String, val sizeBytes: Long, val downloadedAtEpochMs: Long?)

/** 规则集:内置与规则库(国家 geoip-xx、站点 geosite-xx)、下载与更新、远程目录。 */
interface RuleSetCatalog {
    fun usableTags(): Set<String>
    fun regionCandidates(library: Boolean): List<RegionCandidate>
    fun libraryList(): List<RuleSetInfo>
    fun builtinList(): List<RuleSetInfo>
    fun libraryCountryCodes(): List<String>
    fun librarySiteTags(): List<String>
    fun addCountry(code: String)
    fun addGeosite(name: String, url: String)
    fun removeRuleSet(tag: String)
    /**
     * Progress arrives through onProgress as a Float, and the Boolean return reports whether the
     * download succeeded.
     */
    suspend fun download(tag: String, downloadSource: GeoDownloadSource, mirror: String, onProgress: (Float) -> Unit): Boolean
    suspend fun updateLibrary(downloadSource: GeoDownloadSource, mirror: String): List<String>
    fun catalogGeositeTags(): List<String>
    fun hasCatalog(): Boolean
    suspend fun fetchCatalog(catalogUrl: String): Boolean
}
