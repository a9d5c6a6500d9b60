/*
 * Checks DesktopGeoStore and DesktopRuleSetCatalog over the data folder and key-value store that
 * StandIns creates, with downloads served by its account server. The first test walks the country
 * database from its bundled copy to a downloaded one and back. The second checks that
 * createRuleSetStore writes the bundled rule sets and restores a deleted one. The third grows the
 * rule-set library by country and by geosite, downloads and updates it, and reads a remote
 * catalog.
 */
package win.nextbit.anynetgo.desktop

import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import win.nextbit.anynetgo.shared.presentation.GeoDownloadSource
import win.nextbit.anynetgo.shared.presentation.GeoOrigin
import win.nextbit.anynetgo.shared.presentation.RegionCandidate

/** The country database and the rule-set library, built as Main builds them. */
class GeoAndRuleSetsTest {
    private val standIns = StandIns()
    private val baseDir = standIns.home
    private val kv = standIns.kv

    @AfterTest
    fun tearDown() = standIns.close()

    @Test
    fun `the country database resolves hosts, updates from a URL, refuses a non-mmdb and falls back after remove`() = runBlocking {
        val geo = DesktopGeoStore(baseDir, kv)
        assertEquals(GeoOrigin.Bundled, geo.origin)
        // Hosts are resolved first and then read back with countryForHost; a loopback address has
        // no country, so it yields null.
        geo.resolveHosts(listOf("8.8.8.8", "127.0.0.1"))
        assertEquals("US", geo.countryForHost("8.8.8.8"))
        assertEquals(null, geo.countryForHost("127.0.0.1"))

        assertTrue(geo.update("${standIns.base}/geo/country.mmdb").isSuccess)
        assertEquals(GeoOrigin.Downloaded, geo.origin)
        assertEquals("${standIns.base}/geo/country.mmdb", geo.sourceUrl)
        // The downloaded file reports its build time; the bound only checks that a real timestamp
        // was read rather than zero.
        assertTrue(assertNotNull(geo.fileInfo()).buildEpochSeconds > 1_600_000_000)

        // A file that is not an mmdb and a URL with no file behind it both fail, and neither
        // replaces the downloaded database, as the unchanged origin shows.
        assertTrue(geo.update("${standIns.base}/logo.png").isFailure)
        assertTrue(geo.update("${standIns.base}/geo/missing.mmdb").isFailure)
        assertEquals(GeoOrigin.Downloaded, geo.origin)

        // Removing the download falls back to the bundled database, which still answers lookups.
        geo.remove()
        assertEquals(GeoOrigin.Bundled, geo.origin)
        geo.resolveHosts(listOf("8.8.8.8"))
        assertEquals("US", geo.countryForHost("8.8.8.8"))
    }

    @Test
    fun `createRuleSetStore seeds the bundled rule sets`() {
        // The third argument is the app build the bundle belongs to; the same value is passed
        // again below, so the second call sees the same bundle.
        val store = createRuleSetStore(baseDir, kv, "31")
        val catalog = DesktopRuleSetCatalog(store, File(baseDir, "cache"))
        assertEquals(listOf("geoip-cn", "geosite-cn"), catalog.builtinList().map { it.tag })
        assertTrue(catalog.builtinList().all { it.sizeBytes > 0 })
        // Without the library, the only region offered is cn, and its flag is already true.
        assertEquals(listOf(RegionCandidate("cn", true)), catalog.regionCandidates(library = false))
        assertEquals(setOf("geoip-cn", "geosite-cn"), store.allRuleSetFiles().keys)
        // A removed file comes back at the next start with the same bundle.
        File(store.allRuleSetFiles().getValue("geoip-cn")).delete()
        assertTrue("geoip-cn" in createRuleSetStore(baseDir, kv, "31").usableTags())
    }

    @Test
    fun `the library adds a country and a geosite, downloads through a mirror, updates and fetches a catalog`() = runBlocking {
        val catalog = DesktopRuleSetCatalog(createRuleSetStore(baseDir, kv, "31"), File(baseDir, "cache"))
        // The code is stored lower-cased: IR comes back as ir.
        catalog.addCountry("IR")
        assertEquals(listOf("ir"), catalog.libraryCountryCodes())
        // Before any download the ir candidate's flag is false; it reads true once both geoip-ir
        // and geosite-ir have been downloaded below.
        assertEquals(listOf(RegionCandidate("ir", false)), catalog.regionCandidates(library = true))

        val progress = mutableListOf<Float>()
        // Progress values are collected through the callback; the last one must be 1f, a finished
        // download.
        assertTrue(catalog.download("geoip-ir", GeoDownloadSource.Mirror, "${standIns.base}/mirror-proxy") { progress += it })
        assertEquals(1f, progress.last())
        // A mirror base with nothing behind it makes download return false rather than throw.
        assertFalse(catalog.download("geosite-ir", GeoDownloadSource.Mirror, "${standIns.base}/no-such-mirror") {})
        // With Direct the mirror argument does not affect the outcome, so any text can be passed.
        assertTrue(catalog.download("geosite-ir", GeoDownloadSource.Direct, "ignored") {})
        assertEquals(listOf(RegionCandidate("ir", true)), catalog.regionCandidates(library = true))

        // The name is trimmed and lower-cased into the tag geosite-ads, and the URL is where
        // updates fetch it from.
        catalog.addGeosite(" Ads ", "${standIns.base}/rule-set/geosite/geosite-ads.srs")
        assertEquals(listOf("geosite-ads"), catalog.librarySiteTags())
        // updateLibrary returns the tags it updated; they are compared as a set, so their order
        // does not matter.
        assertEquals(setOf("geoip-ir", "geosite-ads"), catalog.updateLibrary(GeoDownloadSource.Direct, "").toSet())
        assertTrue("geosite-ads" in catalog.usableTags())

        // No catalog exists until fetchCatalog succeeds; afterwards its geosite tags can be
        // listed.
        assertFalse(catalog.hasCatalog())
        assertTrue(catalog.fetchCatalog("${standIns.base}/rule-set/ruleset-catalog.json"))
        assertEquals(listOf("geosite-ir", "geosite-netflix"), catalog.catalogGeositeTags())

        // Removing a rule set drops it from both the usable tags and the library's geosite list.
        catalog.removeRuleSet("geosite-ads")
        assertFalse("geosite-ads" in catalog.usableTags())
        assertEquals(emptyList(), catalog.librarySiteTags())
    }
}
