/*
 * Hands an MSI to a bundled PowerShell script that runs elevated. handOff extracts the script to
 * the temp directory, optionally finds the installed exe, and builds a PowerShell expression that
 * joins quoted pieces into one argument string. It then runs a non-interactive outer powershell
 * that calls Start-Process -Verb RunAs with that string. Success means the outer process exited
 * with 0; the handedOff flag, read and set under @Synchronized, blocks any further launch after
 * that.
 */
package win.nextbit.anynetgo.desktop

import java.io.File

/**
 * Windows 升级交接：把 msi 移交给打包的 `install-handoff.ps1`，由 PowerShell 以 `-Verb RunAs` 提权运行。
 */
object WindowsUpgrade {

    /**
     * Set only after a launch succeeds, so failed attempts can be retried.
     */
    @Volatile private var handedOff = false

    /**
     * 启动提权的交接脚本。**幂等**：交接成功后不再重复启动。
     *
     * @return true 表示交接进程已成功拉起；false 表示已交接过、msi 不存在、脚本无法写出或启动失败。失败不抛出。
     */
    @Synchronized
    fun handOff(msi: File): Boolean {
        if (handedOff) return false // 已交接过：不重复启动
        if (!msi.isFile) return false
        val ps1 = writeScript() ?: return false
        val exe = installedExe() // 找到时经 -AppPath 传给脚本
        val log = if (DesktopDiag.enabled) File(System.getProperty("java.io.tmpdir"), "anynetgo-install-handoff.log") else null
        // 内层参数由 PS 单引号字面量以 + 拼接，路径两侧以 [char]34 加双引号，
        // 再由 Start-Process -ArgumentList 交给提权的 powershell。
        val parts = mutableListOf<String>()
        // Each path becomes [char]34 + 'path' + [char]34, so the elevated command sees it wrapped
        // in double quotes even when it contains spaces.
        fun quoted(v: String) {
            parts += "[char]34"
            parts += psq(v)
            parts += "[char]34"
        }
        parts += psq("-NoProfile -ExecutionPolicy Bypass -File ")
        quoted(ps1.path)
        parts += psq(" -Msi ")
        quoted(msi.path)
        if (log != null) {
            parts += psq(" -LogPath ")
            quoted(log.path)
        }
        if (exe != null) {
            parts += psq(" -AppPath ")
            quoted(exe)
        }
        val innerArgs = parts.joinToString(" + ")
        // The catch turns any Start-Process error into exit code 1, so exec reports false and
        // handedOff stays unset.
        val launch =
            "try { \$a = $innerArgs; " +
                "Start-Process powershell -Verb RunAs -WindowStyle Hidden -ArgumentList \$a " +
                "-ErrorAction Stop } catch { exit 1 }"
        // Because Start-Process has no -Wait, this waits only until the elevated process has
        // started, not for the install to finish.
        val ok = exec(
            "powershell", "-NoProfile", "-NonInteractive", "-Command", launch,
        )
        if (ok) handedOff = true
        return ok
    }

    /** 把打包的交接脚本提取到临时目录（每次覆写）。 */
    private fun writeScript(): File? = runCatching {
        // A missing resource returns null from writeScript. The same temp file name is overwritten
        // on every call.
        val bytes = WindowsUpgrade::class.java.getResourceAsStream(SCRIPT_RESOURCE)
            ?.use { it.readBytes() } ?: return null
        val f = File(System.getProperty("java.io.tmpdir"), "anynetgo-upgrade.ps1")
        f.writeBytes(bytes)
        f
    }.onFailure { System.err.println("[WindowsUpgrade] 写入交接脚本失败: ${it.message}") }.getOrNull()

    /** 已安装的 AnyNetGo.exe 路径：先看 jpackage.app-path，再从资源目录向上找最多 4 层；定位不到返回 null。 */
    private fun installedExe(): String? = runCatching {
        // This return exits installedExe directly with the jpackage path.
        System.getProperty("jpackage.app-path")?.let { if (File(it).isFile) return it }
        var d = System.getProperty("compose.application.resources.dir")?.let { File(it) }
        // Checks the resources directory and up to three parents, and stops with null when a
        // parent does not exist.
        repeat(4) {
            val dir = d ?: return null
            val e = File(dir, "AnyNetGo.exe")
            if (e.isFile) return e.path
            d = dir.parentFile
        }
        null
    }.getOrNull()

    private const val SCRIPT_RESOURCE = "/install-handoff.ps1"

    /**
     * Wraps a value in a PowerShell single-quoted literal by doubling embedded quotes, so it's
     * becomes 'it''s'.
     */
    private fun psq(s: String): String = "'" + s.replace("'", "''") + "'"

    /**
     * Output is discarded so the child cannot block on a full pipe while waitFor is waiting; any
     * exception counts as false.
     */
    private fun exec(vararg cmd: String): Boolean = runCatching {
        ProcessBuilder(*cmd)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
            .waitFor() == 0
    }.getOrDefault(false)
}
