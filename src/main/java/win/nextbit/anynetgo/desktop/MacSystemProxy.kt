/*
 * Drives the macOS networksetup tool to point the SOCKS, HTTP and HTTPS proxies of network
 * services at a loopback port, to switch them off again, and to detect whether such a proxy is
 * active. hardwareServices parses the service-order listing, and setProxyChecked, clearProxy and
 * isOurProxyActive loop over its result. Those three return early on non-Mac systems. Two helpers
 * run the tool with stderr merged into stdout: one returns the exit code (-1 on exception), the
 * other returns the output text ("" on exception).
 */
package win.nextbit.anynetgo.desktop

object MacSystemProxy : SystemProxy {
    /**
     * A missing os.name property becomes "", so it counts as not Mac.
     */
    private val isMac = (System.getProperty("os.name") ?: "").startsWith("Mac")
    private const val OUR_PORT_FLOOR = 16101
    private const val NETWORKSETUP = "/usr/sbin/networksetup"

    /**
     * The success flag from setProxyChecked is discarded here.
     */
    override fun setProxy(port: Int) {
        setProxyChecked(port)
    }

    // Returns true only if every proxy setup call succeeded on every service.
    fun setProxyChecked(port: Int): Boolean {
        if (!isMac) return false
        var allOk = true
        for (svc in hardwareServices()) {
            // Each later setup call runs only if the previous one succeeded.
            val ok = netsetup("-setsocksfirewallproxy", svc, "127.0.0.1", "$port") == 0 &&
                netsetup("-setwebproxy", svc, "127.0.0.1", "$port") == 0 &&
                netsetup("-setsecurewebproxy", svc, "127.0.0.1", "$port") == 0
            // Bypass loopback, .local names and link-local addresses.
            netsetup("-setproxybypassdomains", svc, "127.0.0.1", "localhost", "*.local", "169.254/16")
            // Results of the state calls are ignored.
            netsetup("-setsocksfirewallproxystate", svc, "on")
            netsetup("-setwebproxystate", svc, "on")
            netsetup("-setsecurewebproxystate", svc, "on")
            // Only the three setup calls feed allOk, so a failed bypass or state call still leaves
            // it true.
            allOk = allOk && ok
        }
        println("[MacSystemProxy] enabled → 127.0.0.1:$port (ok=$allOk)")
        return allOk
    }

    override fun clearProxy() {
        if (!isMac) return
        for (svc in hardwareServices()) {
            netsetup("-setsocksfirewallproxystate", svc, "off")
            netsetup("-setwebproxystate", svc, "off")
            netsetup("-setsecurewebproxystate", svc, "off")
        }
        println("[MacSystemProxy] cleared")
    }

    override fun isOurProxyActive(): Boolean {
        if (!isMac) return false
        return hardwareServices().any { svc ->
            val out = netsetupOut("-getsocksfirewallproxy", svc)
            val enabled = out.lineSequence().any { it.startsWith("Enabled:") && it.contains("Yes") }
            val loopback = out.lineSequence().any { it.startsWith("Server:") && it.contains("127.0.0.1") }
            val port = out.lineSequence().firstOrNull { it.startsWith("Port:") }
                ?.substringAfter(":")?.trim()?.toIntOrNull()
            // Our listeners use ports from OUR_PORT_FLOOR upwards.
            enabled && loopback && port != null && port >= OUR_PORT_FLOOR
        }
    }

    /**
     * pending holds the name from the last "(n) Name" header until a line with an en-prefixed
     * Device is seen; a header with another device is overwritten by the next header.
     */
    fun hardwareServices(): List<String> {
        val out = netsetupOut("-listnetworkserviceorder")
        val result = mutableListOf<String>()
        var pending: String? = null
        for (raw in out.lineSequence()) {
            val line = raw.trim()
            val m = Regex("^\\(\\d+\\)\\s+(.+)$").find(line)
            if (m != null) pending = m.groupValues[1].trim()
            if (pending != null && Regex("Device:\\s*(en\\w+)").containsMatchIn(line)) {
                result.add(pending)
                pending = null
            }
        }
        return result
    }

    private fun netsetup(vararg args: String): Int = try {
        val p = ProcessBuilder(listOf(NETWORKSETUP) + args).redirectErrorStream(true).start()
        // The output is drained before waitFor so the process cannot block on a full pipe.
        p.inputStream.readBytes()
        p.waitFor()
    } catch (_: Throwable) { -1 }

    private fun netsetupOut(vararg args: String): String = try {
        val p = ProcessBuilder(listOf(NETWORKSETUP) + args).redirectErrorStream(true).start()
        val s = p.inputStream.bufferedReader().readText(); p.waitFor(); s
    } catch (_: Throwable) { "" }
}
