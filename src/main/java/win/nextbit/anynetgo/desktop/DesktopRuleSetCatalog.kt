/*
 * Implements the shared rule-set catalog on desktop by delegating library, built-in and download
 * operations to a GeoRuleSetStore and mapping its results into presentation types. An optional
 * geosite catalog is loaded from catalogDir at construction and is replaced only by a successful
 * fetchCatalog. Library entries are prefixed tags: country codes become geoip- tags and site names
 * become geosite- tags.
 */
package win.nextbit.anynetgo.desktop

import win.nextbit.anynetgo.shared.config.regionRoutingFor
import win.nextbit.anynetgo.shared.geo.GeoRuleSetStore
import win.nextbit.anynetgo.shared.presentation.GeoDownloadSource
import win.nextbit.anynetgo.shared.presentation.RegionCandidate
import win.nextbit.anynetgo.shared.presentation.RuleSetCatalog
import win.nextbit.anynetgo.shared.presentation.RuleSetInfo
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop [RuleSetCatalog]: adapts the JVM [GeoRuleSetStore] to the shared
 * presentation model.
 */
internal class DesktopRuleSetCatalog(
    private val store: GeoRuleSetStore,
    catalogDir: File,
) : RuleSetCatalog {

    private val catalogStore = DesktopRuleSetCatalogStore(catalogDir)
    /**
     * Null until a catalog is loaded or fetched; hasCatalog and catalogGeositeTags read it, and a
     * failed fetch leaves it unchanged.
     */
    private var catalog: DesktopRuleSetCatalogStore.Catalog? = catalogStore.load()

    override fun usableTags(): Set<String> = store.usableTags()

    override fun regionCandidates(library: Boolean): List<RegionCandidate> {
        val source = if (library) GeoRuleSetStore.Source.LIBRARY else GeoRuleSetStore.Source.BUILTIN
        // Gives the store every tag each region's routing uses, then copies each candidate's code
        // and usable flag into the shared model.
        return store.regionCandidates(source) { region ->
            regionRoutingFor(region).allTags
        }.map { RegionCandidate(it.code, it.usable) }
    }

    override fun libraryList(): List<RuleSetInfo> =
        store.list(GeoRuleSetStore.Source.LIBRARY).map { it.toInfo() }

    override fun builtinList(): List<RuleSetInfo> =
        store.list(GeoRuleSetStore.Source.BUILTIN).map { it.toInfo() }

    /**
     * Keeps only geoip- tags and strips the prefix, so "geoip-us" becomes "us".
     */
    override fun libraryCountryCodes(): List<String> =
        store.libraryTags().filter { it.startsWith("geoip-") }.map { it.removePrefix("geoip-") }

    override fun librarySiteTags(): List<String> =
        store.libraryTags().filter { it.startsWith("geosite-") }

    override fun addCountry(code: String) {
        // Locale.ROOT keeps the tag independent of the system locale, so "US" becomes "geoip-us".
        store.addLibraryTag("geoip-${code.lowercase(Locale.ROOT)}")
    }

    override fun addGeosite(name: String, url: String) {
        // A blank or whitespace-only name adds nothing.
        val tag = name.trim().lowercase(Locale.ROOT).takeIf { it.isNotEmpty() } ?: return
        // Avoids a double prefix: "Ads" and "geosite-ads" both give "geosite-ads".
        val full = if (tag.startsWith("geosite-")) tag else "geosite-$tag"
        store.addLibraryTag(full)
        // Records url as the custom URL under the normalised tag.
        store.setCustomURL(url, full)
    }

    override fun removeRuleSet(tag: String) {
        store.removeLibraryTag(tag)
    }

    override suspend fun download(
        tag: String,
        downloadSource: GeoDownloadSource,
        mirror: String,
        onProgress: (Float) -> Unit,
    ): Boolean = withContext(Dispatchers.IO) {
        // Returns false without downloading when the store resolves no URL for the tag.
        val url = store.resolveURL(tag, effectiveMirror(downloadSource, mirror))
            ?: return@withContext false
        store.download(tag, url, onProgress)
    }

    override suspend fun updateLibrary(
        downloadSource: GeoDownloadSource,
        mirror: String,
    ): List<String> =
        withContext(Dispatchers.IO) {
            store.updateLibrary(effectiveMirror(downloadSource, mirror))
        }

    /** The trimmed mirror when the mirror source is selected, otherwise an empty string. */
    private fun effectiveMirror(downloadSource: GeoDownloadSource, mirror: String): String =
        if (downloadSource == GeoDownloadSource.Mirror) mirror.trim() else ""

    override fun catalogGeositeTags(): List<String> {
        val cat = catalog?.geosite ?: return emptyList()
        val present = (store.libraryTags() + GeoRuleSetStore.BUILTIN_TAGS).toSet()
        // Only catalog entries not already present (built in or in the library) are offered.
        return cat.filterNot { it in present }
    }

    override fun hasCatalog(): Boolean = catalog != null

    override suspend fun fetchCatalog(catalogUrl: String): Boolean = withContext(Dispatchers.IO) {
        // An exception or null result returns false and keeps the previous catalog, and a blank
        // URL falls back to a fixed default address.
        val fetched = runCatching {
            catalogStore.fetch(
                catalogUrl.trim().ifEmpty { "https://rulesets.example/ruleset-catalog.json" },
            )
        }.getOrNull() ?: return@withContext false
        catalog = fetched
        true
    }

    private fun GeoRuleSetStore.RuleSetInfoLocal.toInfo() =
        RuleSetInfo(tag, sizeBytes, downloadedAtEpochMs)
}
