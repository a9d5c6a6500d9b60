package win.nextbit.anynetgo.desktop

/**
 * Проверка, не перехвачен ли дефолтный маршрут туннелем: на Windows —
 * команда `checkroute` пользовательского exe (ответ «1»); на macOS —
 * `route -n get 8.8.8.8`, чьё имя интерфейса начинается с
 * `utun`/`ipsec`/`ppp`.
 * Никогда не бросает — при неудаче, без exe или на других ОС тихо отдаёт `false`.
 */
internal object ForeignVpnCheck {
    fun hijackingDefaultRoute(): Boolean = when {
        isMacOS() -> macDefaultIsTunnel()
        isWindows() -> winDefaultIsTunnel()
        else -> false
    }

    private fun winDefaultIsTunnel(): Boolean = try {
        val exe = WindowsService.locateUserExe() ?: return false
        val out = ProcessBuilder(exe.absolutePath, "checkroute")
            .redirectErrorStream(true).start().run {
                // Output is read to the end before waitFor so a full pipe cannot stall the child;
                // stderr is merged in, so any error text fails the "1" match.
                val t = inputStream.bufferedReader().readText().trim()
                waitFor()
                t
            }
        out == "1"
    } catch (_: Throwable) {
        false
    }

    /**
     * `route -n get 8.8.8.8` на macOS; строка «interface: …» с именем,
     * начинающимся на utun, ipsec или ppp, считается признаком того,
     * что дефолтный маршрут уведён в туннель.
     */
    private fun macDefaultIsTunnel(): Boolean = try {
        val text = ProcessBuilder("/sbin/route", "-n", "get", "8.8.8.8")
            .redirectErrorStream(true).start().run {
                val t = inputStream.bufferedReader().readText()
                waitFor()
                t
            }
        // Without an interface line the name is empty, matches no prefix, and the result is false.
        val iface = text.lineSequence()
            .firstOrNull { it.trim().startsWith("interface:") }
            ?.substringAfter("interface:")?.trim() ?: ""
        iface.startsWith("utun") || iface.startsWith("ipsec") || iface.startsWith("ppp")
    } catch (_: Throwable) {
        false
    }
}
