/*
 * Detects, version-checks, installs and uninstalls the macOS privileged helper that launchd runs
 * as a system daemon. isInstalled asks launchctl whether the label is loaded. installedVersion
 * runs the helper binary's own `version` subcommand, and awaitSocketReady polls the helper's unix
 * socket until it accepts a connection. install and uninstall run the daemon executable's
 * subcommand through osascript. The path is shell-quoted first and the whole command is then
 * wrapped as an AppleScript string, so the two escaping layers apply in that order. No state is
 * kept between calls besides the constant paths and label.
 */
package win.nextbit.anynetgo.desktop

import java.io.File
import java.net.UnixDomainSocketAddress
import java.nio.channels.SocketChannel
import java.util.concurrent.TimeUnit

// macOS 特权助手的检测 + 安装 + 卸载:对 daemon 可执行文件跑 `install/uninstall` 子命令,
// 交给 osascript 弹 macOS 授权框(`with administrator privileges`)。
object MacHelperInstall {

    private const val HELPER_EXE = "/Library/PrivilegedHelperTools/win.nextbit.anynetgo.helper"
    /** 助手的 unix 操作 socket。 */
    const val HELPER_SOCKET = "/Library/Application Support/AnyNetGo/helper.sock"
    /** LaunchDaemon label。 */
    private const val LABEL = "win.nextbit.anynetgo.helper"

    /** 已装 = `launchctl print system/<label>` 成功(LaunchDaemon 已加载);任何异常视为未装。 */
    fun isInstalled(): Boolean = runCatching {
        // launchctl exits 0 only when the service is known to the system domain. Both streams are
        // discarded, so no unread pipe can fill and stall waitFor.
        ProcessBuilder("/bin/launchctl", "print", "system/$LABEL")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            .waitFor() == 0
    }.getOrDefault(false)

    /** 已装 helper 的版本 —— 执行 helper 的 `version` 子命令,读其自报输出,再给 3 秒等待退出(到点 destroyForcibly)。
     *  三态:异常/缺失/超时/非数字→[HelperVer.Unreadable];空输出且 exit 0→[HelperVer.Dev];整数→[HelperVer.Num]。 */
    sealed interface HelperVer {
        /** 空输出且正常退出的构建。 */
        object Dev : HelperVer
        /** 版本探不出来 —— [why] 说明原因。 */
        data class Unreadable(val why: String) : HelperVer
        /** 正常取到的版本号。 */
        data class Num(val version: Int) : HelperVer
    }

    fun installedVersion(): HelperVer {
        val f = File(HELPER_EXE)
        if (!f.canExecute()) return HelperVer.Unreadable("helper 不存在或不可执行")
        return try {
            val p = ProcessBuilder(HELPER_EXE, "version").redirectErrorStream(true).start()
            // stderr is merged into this stream, so error text counts as output. readText blocks
            // until the helper closes its output, which means the 3-second wait below only bounds
            // the exit after that point.
            val out = p.inputStream.bufferedReader().readText().trim()
            if (!p.waitFor(3, TimeUnit.SECONDS)) {
                p.destroyForcibly(); HelperVer.Unreadable("`version` 3 秒未返回")
            } else {
                val exit = p.exitValue()
                // For example, output "42" gives Num(42) even when the exit code is nonzero. Empty
                // output with exit 1 gives Unreadable. "v1.2" gives Unreadable quoting at most its
                // first 40 characters.
                when {
                    out.isEmpty() && exit == 0 -> HelperVer.Dev
                    out.isEmpty() -> HelperVer.Unreadable("`version` 退出码 $exit 且无输出(helper 跑不起来?)")
                    else -> out.toIntOrNull()?.let(HelperVer::Num)
                        ?: HelperVer.Unreadable("自报的不是数字:${out.take(40)}")
                }
            }
        } catch (e: Throwable) { HelperVer.Unreadable("${e.javaClass.simpleName}: ${e.message}") }
    }

    /** 每 100ms 尝试连接 helper socket,可连即返回 true;超时返回 false。 */
    fun awaitSocketReady(timeoutMs: Long = 6000): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Each attempt opens and immediately closes a channel, and any exception, such as a
            // missing socket file or a refused connection, counts as not ready. With the default
            // 6000 ms this is roughly 60 attempts. A timeout of 0 or less makes no attempt at all.
            if (runCatching { SocketChannel.open(UnixDomainSocketAddress.of(HELPER_SOCKET)).use {}; true }.getOrDefault(false)) return true
            Thread.sleep(100)
        }
        return false
    }

    /** 一键安装。[Result.Installed]=已装好;[Result.Cancelled]=用户取消;[Result.Failed]=失败。
     *  **translocation 硬拦**:daemon 路径落在 `/AppTranslocation/` 下时不装,直接返回失败。 */
    enum class Result { Installed, Cancelled, Failed }
    fun install(daemonPath: String): Result {
        if (daemonPath.contains("/AppTranslocation/")) {
            System.err.println("[MacHelperInstall] app is translocated — move AnyNetGo to /Applications, then enable TUN")
            return Result.Failed
        }
        // For example, the path /A's/d becomes '/A'\''s/d'. appleStr then escapes that string's
        // backslash for AppleScript.
        val cmd = "${shellQuote(daemonPath)} install"
        val script = "do shell script ${appleStr(cmd)} with prompt ${
            appleStr("AnyNetGo needs to install its VPN network helper (for TUN mode).")} with administrator privileges"
        // If osascript cannot be started, the result is Failed with no output to inspect.
        val p = runCatching { ProcessBuilder("/usr/bin/osascript", "-e", script).redirectErrorStream(true).start() }
            .getOrNull() ?: return Result.Failed
        // The merged output is read to the end before waitFor, and it is kept so the cancel and
        // failure cases below can be told apart.
        val out = p.inputStream.bufferedReader().readText()
        val code = p.waitFor()
        return when {
            code == 0 -> Result.Installed
            // 用户在授权框点取消 = osascript 报 -128。别当"装失败"。
            out.contains("-128") || out.contains("User canceled", true) -> Result.Cancelled
            else -> { System.err.println("[MacHelperInstall] install failed: ${out.trim()}"); Result.Failed }
        }
    }

    /** 卸载。同样走一次授权框。 */
    fun uninstall(daemonPath: String) {
        val cmd = "${shellQuote(daemonPath)} uninstall"
        // No prompt text is given here, and the exit code and output are ignored.
        val script = "do shell script ${appleStr(cmd)} with administrator privileges"
        // 用 runCatching 包住 start —— osascript 缺失/exec 失败不该抛向调用者。
        runCatching { ProcessBuilder("/usr/bin/osascript", "-e", script).start().waitFor() }
    }

    /** POSIX shell 单引号转义。 */
    private fun shellQuote(s: String): String = "'" + s.replace("'", "'\\''") + "'"
    /** AppleScript 字符串字面量转义:先反斜杠、再引号——顺序反了引号里新引入的反斜杠会被"二次处理"注坏。 */
    private fun appleStr(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
