/*
 * Locates the Windows helper executable and keeps the installed service at or above an expected
 * version. ensureServiceCurrent asks installedVersion, which reads the service's binary path from
 * sc.exe and runs that binary's version command; when the result is too old or unknown, it starts
 * the helper's install command elevated through PowerShell and maps the exit code to a Result.
 */
package win.nextbit.anynetgo.desktop

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Windows 的 syshelpersvc.exe：定位，以及 TUN 服务（SysHelperSvc）的安装/更新。 */
object WindowsService {
    enum class Result { Ready, Reinstalled, Cancelled, Failed }

    private const val SERVICE = "SysHelperSvc"
    private const val ERROR_CANCELLED = 1223

    /** 先找打包资源目录，再找环境变量 ANYNETGO_SERVICE；都没有为 null。 */
    fun locateUserExe(): File? {
        System.getProperty("compose.application.resources.dir")?.let { dir ->
            File(dir, "syshelpersvc.exe").takeIf { it.isFile }?.let { return it }
        }
        return System.getenv("ANYNETGO_SERVICE")?.let(::File)?.takeIf { it.canExecute() }
    }

    /**
     * 已装服务的版本不低于 [expectedPayloadVersion] 即 Ready；否则经 UAC 提权让 exe 重装服务：
     * 成功 Reinstalled，用户拒绝提权 Cancelled，其余 Failed。
     */
    suspend fun ensureServiceCurrent(expectedPayloadVersion: Int): Result = withContext(Dispatchers.IO) {
        val exe = locateUserExe() ?: return@withContext Result.Failed
        // An unknown version counts as -1, so any non-negative expected version triggers a
        // reinstall.
        if ((installedVersion() ?: -1) >= expectedPayloadVersion) return@withContext Result.Ready
        // Single quotes in the path are doubled for the PowerShell string; -Wait -PassThru make
        // the script exit with the installer's own code, and a Start-Process failure, such as a
        // refused elevation prompt, exits with ERROR_CANCELLED.
        val install = "try { \$p = Start-Process -FilePath '${exe.path.replace("'", "''")}' -ArgumentList 'install' " +
            "-Verb RunAs -WindowStyle Hidden -Wait -PassThru -ErrorAction Stop; exit \$p.ExitCode } " +
            "catch { exit $ERROR_CANCELLED }"
        // If PowerShell cannot start or the wait is interrupted, the value is null and the result
        // is Failed.
        when (runCatching { ProcessBuilder("powershell", "-NoProfile", "-Command", install).start().waitFor() }.getOrNull()) {
            0 -> Result.Reinstalled
            ERROR_CANCELLED -> Result.Cancelled
            else -> Result.Failed
        }
    }

    /** `sc qc` 取已装服务的程序路径，再由其 `version` 子命令报版本；未装或读不出为 null。 */
    private fun installedVersion(): Int? = runCatching {
        val line = output("sc.exe", "qc", SERVICE).lineSequence()
            .firstOrNull { it.trim().startsWith("BINARY_PATH_NAME") } ?: return null
        val raw = line.substringAfter(":").trim()
        // A quoted path is taken up to its closing quote, so spaces inside it survive; an unquoted
        // one is cut at the first space.
        val path = if (raw.startsWith("\"")) raw.drop(1).substringBefore("\"") else raw.substringBefore(" ")
        output(path, "version").trim().toIntOrNull()
    }.getOrNull()

    private fun output(vararg cmd: String): String =
        ProcessBuilder(*cmd).redirectErrorStream(true).start().run {
            val text = inputStream.bufferedReader().readText()
            // All output is read before waitFor, so a chatty process cannot stall on a full pipe.
            waitFor()
            text
        }
}
