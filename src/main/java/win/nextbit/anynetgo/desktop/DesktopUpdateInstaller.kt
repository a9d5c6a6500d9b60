/*
 * Downloads an update package into baseDir, records its expected SHA-256 in a sidecar ".sha" file,
 * and launches the installer, exiting the process when an installer takes over. A package counts
 * as downloaded only when its length equals the given size and, if a hash is given, the sidecar
 * text matches it ignoring case. downloadAndInstall runs a SegmentedDownloader while a separate
 * coroutine forwards its progress fractions to onProgress. openInstaller tries routes in order:
 * Windows hand-off, macOS daemon, Desktop.open, the open or xdg-open command, then revealing the
 * file in Finder on macOS.
 */
package win.nextbit.anynetgo.desktop

import java.awt.Desktop
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import win.nextbit.anynetgo.shared.update.DownloadOutcome
import win.nextbit.anynetgo.shared.update.SegmentedDownloader
import win.nextbit.anynetgo.shared.update.UpdateInstaller

class DesktopUpdateInstaller(private val baseDir: File) : UpdateInstaller {

    /** 目标文件 = baseDir/<最后一段文件名>(去掉 query)。 */
    private fun destFile(url: String): File {
        val name = url.substringAfterLast('/').substringBefore('?').ifBlank { "AnyNetGo-update" }
        return File(baseDir, name)
    }

    /**
     * This path must match the one downloadAndInstall writes to, which it builds separately from
     * dest.path.
     */
    private fun receiptFile(url: String): File = File(destFile(url).path + ".sha")

    override fun isDownloaded(url: String, size: Long): Boolean {
        if (size <= 0) return false // 无 size 无法判定完整度,按未下载处理
        val f = destFile(url)
        return f.isFile && f.length() == size
    }

    override fun isDownloaded(url: String, size: Long, sha256: String): Boolean {
        if (!isDownloaded(url, size)) return false
        if (sha256.isBlank()) return true // 未提供期望值:仅凭 size
        // A missing or unreadable receipt becomes null, so the check returns false instead of
        // throwing.
        val recorded = runCatching { receiptFile(url).readText().trim() }.getOrNull()
        return recorded != null && recorded.equals(sha256, ignoreCase = true)
    }

    /** 仅当本地文件完整时打开安装包。 */
    override suspend fun installDownloaded(url: String, size: Long): Result<Unit> = runCatching {
        if (!isDownloaded(url, size)) error("安装包不完整,请重新下载")
        openInstaller(destFile(url))
    }

    override suspend fun installDownloaded(url: String, size: Long, sha256: String): Result<Unit> =
        runCatching {
            if (!isDownloaded(url, size, sha256)) error("安装包不完整或不是这一版,请重新下载")
            openInstaller(destFile(url))
        }

    override suspend fun downloadAndInstall(
        url: String,
        size: Long,
        sha256: String,
        onProgress: (Float) -> Unit,
        freshStart: Boolean,
        minSpeedBytesPerSec: Long?,
        quickFail: Boolean,
    ): Result<Unit> {
        val dest = destFile(url)
        val dl = SegmentedDownloader()
        // Collection runs in its own scope with a SupervisorJob that is not tied to the caller, so
        // the cancel in finally is the only thing that stops it.
        val pump = CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            dl.progress.collect { onProgress(it.fraction) }
        }
        return try {
            when (val out = dl.download(url, dest.path, size, sha256, freshStart, minSpeedBytesPerSec, quickFail)) {
                is DownloadOutcome.Done -> {
                    onProgress(1f)
                    // The receipt is written only after Done, and a write failure is swallowed, so
                    // a later hash check would report the package as not downloaded.
                    runCatching { File(dest.path + ".sha").writeText(sha256) }
                    // openInstaller may call exitProcess and never return. Any exception it throws
                    // becomes this method's failure Result.
                    runCatching { openInstaller(dest) }
                }
                is DownloadOutcome.Failed -> Result.failure(RuntimeException(out.reason))
                is DownloadOutcome.TooSlow ->
                    Result.failure(RuntimeException("too-slow:${out.bytesPerSec}"))
            }
        } finally {
            pump.cancel()
        }
    }

    /**
     * 启动安装包:
     *  - Windows:交给 WindowsUpgrade 拉起安装程序,随后 System.exit 让位给安装器换文件。
     *  - macOS:先尝试经 daemon 自动升级。
     *  - 其它情况:open() 成功即可,失败回退平台默认打开器,最终在 macOS 上回退为在访达中展示(手动安装)。
     */
    private fun openInstaller(f: File) {
        if (isWindows()) { installOnWindows(f); return }
        if (isMacOS() && installOnMac(f)) return
        // If Desktop is unsupported or open throws, the method moves on to the shell commands.
        if (runCatching { Desktop.getDesktop().open(f) }.isSuccess) return
        val launched = runCatching {
            val cmd = when {
                isMacOS() -> arrayOf("open", f.path)
                else -> arrayOf("xdg-open", f.path)
            }
            ProcessBuilder(*cmd).start()
        }.isSuccess
        // This last fallback acts only on macOS. Elsewhere, a failed xdg-open start ends silently.
        if (!launched) runCatching {
            if (isMacOS()) ProcessBuilder("open", "-R", f.path).start() // 显示在访达
        }
    }

    /** 自更新仅当 App 在此路径下才走自动安装,否则回落手动。 */
    private val MAC_APP_PATH = "/Applications/AnyNetGo.app"

    /**
     * macOS 自动升级:App 位于 MAC_APP_PATH 下时委托 daemon `installdmg` 后台安装,
     * 轮询到 ack 文件出现(daemon 确认接管)后本进程退出让位。
     * 返回 true=接管(正常不返回);false=走手动 open 安装兜底(daemon 不可用/App 不在该路径/未确认接管)。
     */
    private fun installOnMac(dmg: File): Boolean {
        val daemon = runCatching { MacDaemon.daemonPath() }.getOrNull() ?: return false
        val res = System.getProperty("compose.application.resources.dir")
        // Automatic install needs the Compose resources directory to lie inside the bundle at
        // MAC_APP_PATH.
        if (res == null || !res.startsWith("$MAC_APP_PATH/")) {
            System.err.println("[DesktopUpdateInstaller] 当前 App 不在 $MAC_APP_PATH(res=$res),回落手动安装")
            return false
        }
        val pid = ProcessHandle.current().pid()
        // The temp file is created only to get a unique path. It is deleted right away, so its
        // reappearance signals that the daemon took over.
        val ack = runCatching { File.createTempFile("anynetgo-upgrade-", ".ack") }.getOrNull() ?: return false
        ack.delete() // daemon 接管后才写它
        val proc = runCatching {
            ProcessBuilder(
                daemon, "installdmg", dmg.absolutePath,
                "--wait-pid", pid.toString(), "--ack", ack.absolutePath,
            )
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        }.getOrElse { e ->
            System.err.println("[DesktopUpdateInstaller] mac 自动升级拉起失败,回落手动: ${e.message}")
            ack.delete()
            return false
        }
        // 等 ack(接管成功)、子进程退出或超时。
        val deadline = System.currentTimeMillis() + ACK_TIMEOUT_MS
        // The loop checks every 50 ms for up to ACK_TIMEOUT_MS, which is 4 s, and leaves early
        // when the child exits without writing the ack.
        while (System.currentTimeMillis() < deadline) {
            if (ack.exists()) { ack.delete(); exitProcess(0) } // 让位给安装器换文件(本行后永不返回)
            if (!proc.isAlive) break // 子进程已退出却无 ack = 未接管
            Thread.sleep(50)
        }
        System.err.println("[DesktopUpdateInstaller] daemon 未确认接管(版本过旧?),回落手动安装")
        // The child is killed so it cannot start installing after control falls back to manual
        // opening.
        proc.destroyForcibly()
        ack.delete()
        return false
    }

    private val ACK_TIMEOUT_MS = 4_000L // 等待 daemon 确认接管的时长

    private fun installOnWindows(f: File) {
        if (WindowsSystemProxy.isOurProxyActive()) runCatching { WindowsSystemProxy.clearProxy() } // 不污染系统代理
        // 交给 WindowsUpgrade 拉起安装程序。
        if (!WindowsUpgrade.handOff(f)) {
            // The error propagates to the caller's runCatching as a failure, and the process is
            // not exited.
            error("无法启动安装程序(可能取消了管理员授权)。请重试,或手动运行:${f.path}")
        }
        exitProcess(0) // 安装器要替换本进程文件,退出以释放
    }
}
