/*
 * Tests the update path against the account server's update endpoints: the manifest check through
 * VersionChecker and DesktopAuthService.checkUpdate, DesktopUpdateInstaller's download with hash
 * check, resume and speed floor, and SourceSelector's ranking and remembered winner. release
 * publishes one build through /test/release and returns what the check reports. throttle slows a
 * path prefix on the server so the speed-based branches can be reached. Downloads go to a
 * temporary folder of this class, and every test closes the HTTP client and StandIns afterwards.
 */
package win.nextbit.anynetgo.desktop

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import win.nextbit.anynetgo.shared.update.SourceSelector
import win.nextbit.anynetgo.shared.update.UpdateState
import win.nextbit.anynetgo.shared.update.VersionChecker

/** Update check, download (verify, resume, too-slow) and source ranking against the update stand-in. */
class UpdateDownloadTest {
    private val standIns = StandIns()
    private val http = HttpClient(OkHttp)
    private val manifest = "${standIns.base}/update/manifest.json"
    /**
     * release publishes only to windows-x64, the second of these channels.
     */
    private val platforms = listOf("windows-arm64", "windows-x64")
    private val dir = Files.createTempDirectory("anynetgo-update").toFile()
    private val installer = DesktopUpdateInstaller(dir)

    @AfterTest
    fun tearDown() {
        http.close()
        standIns.close()
    }

    /** Publishes build 32 (minBuild 30, 400 kB) and returns it as DesktopAuthService.checkUpdate sees it. */
    private fun release(): UpdateState.Available = runBlocking {
        // Build 31, passed below, is at least minBuild 30, so the update is offered but not
        // mandatory.
        standIns.post("/test/release", """{"channel":"windows-x64","version":"1.6.0","build":32,"minBuild":30,"bytes":400000,"notes":{"zh":"修复","en":"fixes"}}""")
        // The manifest URL is set as a system property before the auth service is built and asked.
        System.setProperty("anynetgo.manifests", manifest)
        standIns.authService().checkUpdate(platforms, 31, "en-US") as UpdateState.Available
    }

    private fun throttle(prefix: String, bytesPerSec: Int) =
        standIns.post("/test/throttle", """{"path_prefix":"$prefix","bytesPerSec":$bytesPerSec}""")

    /**
     * Returns the failure message, or succeeded for a successful result, so an assert can print
     * what happened.
     */
    private fun failure(r: Result<Unit>): String = r.exceptionOrNull()?.message ?: "succeeded"

    /**
     * By default downloads the published file with its own size and hash; fresh and minSpeed pass
     * straight through to downloadAndInstall.
     */
    private fun download(a: UpdateState.Available, url: String = a.url, sha256: String = a.sha256, fresh: Boolean = false, minSpeed: Long? = null) =
        runBlocking { installer.downloadAndInstall(url, a.size, sha256, {}, fresh, minSpeed, true) }

    @Test
    fun `the first manifest that answers decides, by build and minBuild`() = runBlocking {
        val checker = VersionChecker(http)
        val a = release()
        assertEquals("1.6.0", a.version)
        assertEquals("fixes", a.notes) // notes by language, "en" for "en-US" too
        assertFalse(a.mandatory)
        assertEquals(listOf(a.url.replace("/update/", "/mirror/")), a.mirrors)
        // The dead manifest is skipped and the next one answers; build 29 is below minBuild 30, so
        // the update is mandatory, and zh-CN gets the zh notes.
        val old = checker.check(platforms, 29, listOf(standIns.deadGateway + "/m.json", manifest), "zh-CN")
        assertTrue(old is UpdateState.Available && old.mandatory && old.notes == "修复")
        // Build 32 equals the published build, so nothing newer is offered.
        assertEquals(UpdateState.UpToDate, checker.check(platforms, 32, listOf(manifest), "en"))
        // When no manifest answers, the state is Unknown rather than UpToDate.
        assertEquals(UpdateState.Unknown, checker.check(platforms, 1, listOf(standIns.deadGateway + "/m.json", "${standIns.base}/nope.json"), "en"))
    }

    @Test
    fun `a download is verified and then counts as downloaded`() {
        val a = release()
        var last = 0f
        // The hash is passed upper-case and isDownloaded is then asked with the original, so the
        // hash comparison ignores letter case.
        val r = runBlocking { installer.downloadAndInstall(a.url, a.size, a.sha256.uppercase(), { last = it }, false, null, false) }
        assertTrue(r.isSuccess, r.toString()) // the installer launch may fail here (headless, no xdg-open) without throwing
        assertEquals(1f, last)
        assertTrue(installer.isDownloaded(a.url, a.size, a.sha256))
        // Any other hash fails isDownloaded for the same file.
        assertFalse(installer.isDownloaded(a.url, a.size, "0".repeat(64)))
    }

    @Test
    fun `a wrong sha256 fails and leaves nothing downloaded`() {
        val a = release()
        val r = download(a, sha256 = "0".repeat(64))
        assertTrue(failure(r).startsWith("校验失败"), failure(r))
        // After a failed check the file counts as not downloaded, with or without a hash.
        assertFalse(installer.isDownloaded(a.url, a.size))
        assertFalse(installer.isDownloaded(a.url, a.size, "0".repeat(64)))
    }

    @Test
    fun `a part file is resumed, unless fresh start, and a bad one is thrown away`() {
        val a = release()
        val bytes = URI(a.url).toURL().readBytes()
        val dest = File(dir, a.url.substringAfterLast('/'))
        val part = File(dest.path + ".part")
        // The part file holds the first 150 000 of the 400 000 bytes, so only the rest has to be
        // fetched.
        part.writeBytes(bytes.copyOf(150_000))
        assertTrue(download(a).isSuccess)
        assertContentEquals(bytes, dest.readBytes())
        // The kept bytes really are used: a corrupt part fails the check and is deleted ...
        part.writeBytes(ByteArray(150_000))
        assertTrue(failure(download(a)).startsWith("校验失败"))
        assertFalse(part.exists())
        // ... and a fresh start ignores it.
        part.writeBytes(ByteArray(150_000))
        assertTrue(download(a, fresh = true).isSuccess)
        assertContentEquals(bytes, dest.readBytes())
    }

    @Test
    fun `a throttled source is too slow and keeps its part file`() {
        val a = release()
        // At 20 000 bytes per second against a floor of 200 000, the download stops with the
        // message too-slow: followed by the measured speed, which must lie between 1 and 199 999.
        throttle("/mirror/", 20_000)
        val r = download(a, url = a.mirrors.single(), minSpeed = 200_000)
        val speed = failure(r).removePrefix("too-slow:").toLongOrNull()
        assertTrue(speed != null && speed in 1 until 200_000, failure(r))
        // The part file stays on disk, so a later attempt can resume from it.
        assertTrue(File(dir, a.url.substringAfterLast('/') + ".part").length() > 0)
        assertFalse(installer.isDownloaded(a.url, a.size))
    }

    @Test
    fun `ranking puts the fast source first and failed ones last`() = runBlocking {
        val a = release()
        // Only /update/ is slowed, so the mirror beats the main URL, and the dead source fails
        // outright.
        throttle("/update/", 30_000)
        val dead = standIns.deadGateway + "/x.bin"
        val (ranked, samples) = coroutineScope { SourceSelector.rank(this, http, listOf(dead, a.url) + a.mirrors, a.size, 4) }
        assertEquals(a.mirrors + a.url + dead, ranked)
        // samples[0] belongs to the first source passed in, the dead one, and names only its host.
        assertEquals("127.0.0.1: failed", samples[0])
        assertTrue(samples[1].endsWith("KB/s"), samples.toString())
    }

    @Test
    fun `a remembered winner is used for six hours while it is still a candidate`() {
        val prefs = DesktopKeyValueStore(File(Files.createTempDirectory("anynetgo-prefs").toFile(), "p.properties"))
        val hour = 3_600_000L
        // The winner is remembered at hour 10 and returned at hour 15, but not at hour 16, six
        // hours on; at hour 11 it is not among the candidates, so the result is null.
        SourceSelector.rememberWinner(prefs, "https://b/x", 10 * hour)
        assertEquals("https://b/x", SourceSelector.freshWinner(prefs, listOf("https://a/x", "https://b/x"), 15 * hour))
        assertNull(SourceSelector.freshWinner(prefs, listOf("https://a/x", "https://b/x"), 16 * hour))
        assertNull(SourceSelector.freshWinner(prefs, listOf("https://a/x"), 11 * hour))
    }
}
