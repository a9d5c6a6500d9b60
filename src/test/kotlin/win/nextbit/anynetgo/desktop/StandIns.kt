/*
 * Sets up everything the desktop tests run against: a temporary folder, a TCP listener for the
 * nodes, a nodes file and rule-set files, the Python account server on a free port, and the system
 * properties pointing at them. Properties are initialised in declaration order, so the server's
 * base URL is known before init writes it into the properties. authService and viewModel assemble
 * services the way Main does, and viewModel records the auth service and rule-set store it used in
 * vmAuth and vmRuleSets for Main's functions. close stops the server and the listener.
 */
package win.nextbit.anynetgo.desktop

import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import win.nextbit.anynetgo.shared.config.DnsSettings
import win.nextbit.anynetgo.shared.geo.GeoRuleSetStore
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/** Test helper: the account-server stand-in from stubs/ on a free loopback port, with one node. */
class StandIns : AutoCloseable {
    /**
     * stubs.dir must be set as a system property by the test run; without it the File constructor
     * receives null and throws.
     */
    val stubs = File(System.getProperty("stubs.dir"))
    val dir: File = Files.createTempDirectory("anynetgo-test").toFile()
    /** A live TCP listener that stands for the node's server, so probes measure something real. */
    private val nodeServer = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { s ->
        thread(isDaemon = true) { while (!s.isClosed) runCatching { s.accept().close() } }
    }
    /**
     * Both nodes point at the same listener, so either one is reachable; they differ only in tag
     * and region tag.
     */
    val nodesFile = File(dir, "nodes.json").apply {
        writeText("""{"nodes":[{"tag":"hk-1","type":"vless","server":"127.0.0.1","port":${nodeServer.localPort},"tags":["HK"]},
            {"tag":"jp-1","type":"vless","server":"127.0.0.1","port":${nodeServer.localPort},"tags":["JP"]}],
            "autoTag":"auto","groupTags":["proxy"]}""")
    }
    /** Rule sets the download server offers: copies of a bundled (valid, empty) rule set. */
    val ruleSets = File(dir, "rule-sets").apply {
        mkdirs()
        // Every offered rule set is a byte copy of the bundled geoip-cn.srs, so any download is a
        // valid file whatever its name.
        val srs = StandIns::class.java.getResourceAsStream("/rule-sets/geoip-cn.srs")!!.readBytes()
        listOf("geoip-ir", "geosite-ir", "geosite-ads", "geosite-netflix").forEach { File(this, "$it.srs").writeBytes(srs) }
    }
    /**
     * Port 0 lets the server choose its port; stderr goes to the test output, and stdout is read
     * below.
     */
    private val server: Process = ProcessBuilder(
        "python3", File(stubs, "account-server/account_server.py").path,
        "--port", "0", "--nodes", nodesFile.path, "--user", "$EMAIL:$PASSWORD",
        "--code", CODE, "--blocked", "$BLOCKED_CODE:$BLOCKED_REASON", "--rulesets", ruleSets.path,
    ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val base: String = "http://127.0.0.1:" + server.inputStream.bufferedReader().readLine().substringAfterLast(' ')
    /** A loopback URL nobody listens on. */
    val deadGateway: String = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    /** The data folder and key-value store, one instance shared as in Main. */
    val home = File(dir, "home").apply { mkdirs() }
    val kv = DesktopKeyValueStore(File(home, "prefs.properties"))

    /**
     * Runs after the fields above, so base is already set when it is written into
     * anynetgo.apicenter and anynetgo.rulesets.
     */
    init {
        System.setProperty("anynetgo.home", home.path)
        System.setProperty("anynetgo.apicenter", base)
        System.setProperty("anynetgo.rulesets", "$base/rule-set")
    }

    /** The auth service as Main builds it: kernel calls through the core stand-in. */
    fun authService(controller: DesktopTunnelController = currentPlatform.createTunnelController { true }) = DesktopAuthService(
        kv,
        home,
        { gws, token, onWorking -> listAuthNodes(controller, gws, token, onWorking) },
        { gws, token, icmp -> probeAuthNodes(controller, gws, token, icmp) },
        { reauth -> dropDeviceCert(controller, reauth) },
    )

    /** The auth service and rule-set store the last [viewModel] was built with (Main's applyConfig reads both). */
    lateinit var vmAuth: DesktopAuthService
        private set
    lateinit var vmRuleSets: GeoRuleSetStore
        private set

    /** The view model with the desktop services, as Main builds it. */
    fun viewModel(controller: DesktopTunnelController = currentPlatform.createTunnelController { true }): AppViewModel {
        // The variable named geo is the rule-set store; the country database is the separate
        // DesktopGeoStore passed below.
        val geo = createRuleSetStore(home, kv, "$APP_BUILD").also { vmRuleSets = it }
        return AppViewModel(
            tunnel = controller,
            auth = authService(controller).also { vmAuth = it },
            intents = DesktopShortcutCreator,
            kvStore = kv,
            geo = DesktopGeoStore(home, kv),
            ruleSets = DesktopRuleSetCatalog(geo, File(home, "cache")),
            updater = DesktopUpdateInstaller(home),
            domesticMode = DnsSettings.DomesticMode.TEMPLATE,
            siteProber = DesktopSiteProber { null },
        ).also {
            it.libboxVersion = "1.13.13"
            it.setUpdateChannel(listOf("windows-x64", "windows"), APP_BUILD)
            it.appVersion = "$APP_VERSION ($APP_BUILD)"
        }
    }

    /**
     * With a body the request is a JSON POST; with null it stays a GET. Statuses of 400 and above
     * are read from the error stream, so a failure still returns its code and text instead of
     * throwing.
     */
    fun post(path: String, body: String?, token: String? = null): Pair<Int, String> {
        val c = URI(base + path).toURL().openConnection() as HttpURLConnection
        // The token is sent as the Authorization header exactly as given, with no scheme added.
        token?.let { c.setRequestProperty("Authorization", it) }
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return c.responseCode to stream.bufferedReader().readText()
    }

    fun get(path: String, token: String? = null) = post(path, null, token)

    /** The e-mail code the server "sent", read the way a user reads the mail. */
    fun mailbox(email: String): String = field(get("/test/mailbox?email=$email").second, "code")

    /**
     * Parses json as an object and returns the named field as text; a missing field throws.
     */
    fun field(json: String, name: String) = Json.parseToJsonElement(json).jsonObject.getValue(name).jsonPrimitive.content

    fun login(): String = field(post("/api/v1/passport/auth/login", """{"email":"$EMAIL","password":"$PASSWORD"}""").second, "token")

    override fun close() {
        // Closing nodeServer also ends its accept thread.
        server.destroy()
        nodeServer.close()
    }

    companion object {
        const val EMAIL = "user@example.com"
        const val PASSWORD = "secret-1"
        const val CODE = "demo"
        const val BLOCKED_CODE = "closed"
        const val BLOCKED_REASON = "site closed"
    }
}
