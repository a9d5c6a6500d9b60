/*
 * Handles uninstalling the AnyNetGo Windows install: it places an "Uninstall" shortcut in the
 * Start Menu and carries out the uninstall when that shortcut launches the app with --uninstall.
 * runUninstall first finds the MSI ProductCode in the registry and asks the user to confirm. It
 * then writes a PowerShell script to the temp directory before changing anything, so an early
 * failure leaves the system untouched. Only after that does it clear the system proxy, ask the
 * service pipes to disconnect and remove the shortcut group. Last, it launches the script
 * elevated; the script stops the services, runs msiexec /x and deletes itself.
 */
package win.nextbit.anynetgo.desktop

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object WindowsUninstall {

    /**
     * Start Menu folder name under APPDATA's Programs directory; startMenuGroup builds its path
     * from it.
     */
    private const val GROUP = "AnyNetGo"
    private const val SERVICE = "SysHelperSvc"                 // 当前服务名
    private const val LEGACY_SERVICE = "AnyNetGoService"       // 旧服务名(也一并清理)
    /**
     * Registry lookups use this UpgradeCode only in MSI packed form, produced by packGuid.
     */
    private const val UPGRADE_CODE = "089DE161-B33F-4AC0-8879-8F798F376FC8"
    private const val DISPLAY_NAME = "AnyNetGo"
    private const val LNK = "Uninstall AnyNetGo.lnk"
    private const val LEGACY_LNK = "卸载 AnyNetGo.lnk"
    private const val LABEL = "Uninstall AnyNetGo"     // 快捷方式描述

    // 优雅断连的等待上限(毫秒),超时后直接放行.
    private const val DISCONNECT_MS = 2500L

    /**
     * Windows named-pipe path of the service; runUninstall adds "-user" to it to reach the
     * per-user pipe.
     */
    private const val SERVICE_PIPE = "\\\\.\\pipe\\SysHelperSvc"

    /**
     * 在开始菜单分组里建一个「卸载」快捷方式,指向启动器 EXE 并带 --uninstall 参数;
     * 已存在则不重建. 非 Windows 或不是从启动器 EXE 运行时什么也不做.
     */
    fun ensureStartMenuShortcut() {
        if (!isWindows()) return
        val exe = launcherExe() ?: return
        val dir = startMenuGroup() ?: return
        // 删掉旧中文名的快捷方式(失败则忽略)
        runCatching { File(dir, LEGACY_LNK).delete() }
        val lnk = File(dir, LNK)
        if (lnk.exists()) return
        runCatching { dir.mkdirs() }
        // Builds a one-line PowerShell command that creates the .lnk through the WScript.Shell COM
        // object; every path goes through psq, so a quote inside a path cannot end the literal
        // early.
        val ps = buildString {
            append("\$s=(New-Object -ComObject WScript.Shell).CreateShortcut(")
            append(psq(lnk.path)).append(");")
            append("\$s.TargetPath=").append(psq(exe.path)).append(";")
            append("\$s.Arguments='--uninstall';")
            // ",0" picks the first icon resource embedded in the launcher EXE.
            append("\$s.IconLocation=").append(psq("${exe.path},0")).append(";")
            append("\$s.Description=").append(psq(LABEL)).append(";")
            append("\$s.Save()")
        }
        exec("powershell", "-NoProfile", "-NonInteractive", "-Command", ps)
    }

    /**
     * 卸载入口.
     *
     * 流程:
     *   1. 找 ProductCode(UpgradeCode 反查优先,DisplayName 兜底,见 [productCode]);找不到 → 提示 + return.
     *   2. 显式确认框;拒绝 → return,不做任何改动.
     *   3. 在临时目录写卸载脚本;写失败 → 提示 + return(此时尚未做任何改动).
     *   4. 清除系统代理,请服务端断开连接,必要时再清一次代理.
     *   5. 删掉开始菜单里的卸载快捷方式与分组目录.
     *   6. 以管理员权限隐藏运行卸载脚本(脚本负责停服务、msiexec /x 与自删).
     */
    fun runUninstall() {
        // 1) 查找 Windows Installer 登记的 ProductCode;找不到 → 提示并返回,不做任何改动.
        val code = productCode()
        if (code == null) {
            showCannotUninstall()
            return
        }
        // 2) 显式确认框;拒绝 → return,连接/代理/服务一概不动.
        if (!confirmUninstall()) return
        // 3) 写临时卸载脚本
        val sb = StringBuilder()
        // 3a) 停止并删除新旧两个服务名
        for (svcName in listOf(SERVICE, LEGACY_SERVICE)) {
            // The script stops each service and waits up to 15 seconds for it, then runs sc.exe
            // delete; every error is swallowed, so a missing or stuck service does not halt the
            // later msiexec step.
            sb.appendLine("\$svc = Get-Service -Name $svcName -ErrorAction SilentlyContinue")
                .appendLine("if (\$svc) {")
                .appendLine("    if (\$svc.Status -ne 'Stopped') {")
                .appendLine("        try { \$svc.Stop() } catch {}")
                .appendLine("        try { \$svc.WaitForStatus('Stopped', [TimeSpan]::FromSeconds(15)) } catch {}")
                .appendLine("    }")
                .appendLine("    sc.exe delete $svcName | Out-Null")
                .appendLine("}")
        }
        // 3a') 按进程名结束残留进程
        sb.appendLine("foreach (\$n in 'syshelpersvc','AnyNetGo') {")
            .appendLine("    Get-Process -Name \$n -ErrorAction SilentlyContinue | Stop-Process -Force -ErrorAction SilentlyContinue")
            .appendLine("}")
        // 3b) msiexec /x,等待其结束
        sb.appendLine("Start-Process msiexec.exe -ArgumentList '/x','$code' -Wait")
            // 3c) 脚本删除自身
            .appendLine("Remove-Item -LiteralPath \$MyInvocation.MyCommand.Path -Force -ErrorAction SilentlyContinue")
        // The script runs in this order: stop services, kill processes, msiexec /x with -Wait,
        // then delete itself. The self-delete therefore runs only after msiexec has exited.
        val script = sb.toString()
        // The nanoTime suffix gives each run a different script file name in the temp directory.
        val tmp = File(System.getProperty("java.io.tmpdir"), "anynetgo-uninstall-${System.nanoTime()}.ps1")
        // 写失败 → 提示并返回;此时代理/连接/服务都还没动.
        val wrote = runCatching { tmp.writeText(script) }.isSuccess && tmp.isFile
        if (!wrote) {
            showCannotUninstall(writeFailed = true)
            return
        }
        // 4) 清除系统代理
        runCatching { WindowsSystemProxy.clearProxy() }
        // 5) 请 per-user 管道与服务管道依次断开连接
        gracefulDisconnect("$SERVICE_PIPE-user")
        // The per-user pipe is tried first, then the default service pipe; each call blocks for at
        // most DISCONNECT_MS, so this step takes up to about 5 seconds.
        gracefulDisconnect(null)
        // 断连后若系统代理仍是我们的,再清一次
        if (WindowsSystemProxy.isOurProxyActive()) {
            runCatching { WindowsSystemProxy.clearProxy() }
        }
        // 6) 删掉开始菜单里的卸载快捷方式及分组目录
        val g = startMenuGroup()
        if (g != null) {
            runCatching {
                File(g, LNK).delete()
                File(g, LEGACY_LNK).delete()
                // File.delete on a directory only succeeds when it is empty, so the group folder
                // stays if anything else remains in it.
                g.delete()
            }
        }
        // 7) 以管理员权限在隐藏窗口中运行卸载脚本(UAC 由 Windows 弹出)
        run {
            // The inner argument string gets the script path in double quotes, e.g. -File
            // "C:\Temp\anynetgo-uninstall-1.ps1"; the outer command passes it to Start-Process as
            // one single-quoted argument.
            val inner = "-NoProfile -ExecutionPolicy Bypass -File " + dq(tmp.path)
            val outer = "Start-Process powershell -Verb RunAs -WindowStyle Hidden -ArgumentList " + psq(inner)
            // Start-Process without -Wait returns as soon as the elevated process starts, so this
            // call does not wait for the uninstall to finish, and its result is ignored.
            exec("powershell", "-NoProfile", "-NonInteractive", "-Command", outer)
        }
    }

    /**
     * 通过命名管道请服务端断开当前连接. [pipe]==null 走默认管道([SERVICE_PIPE]);否则走指定管道.
     * 管道不存在则直接返回;整个请求最多等 [DISCONNECT_MS],超时或失败都放行.
     */
    private fun gracefulDisconnect(pipe: String?) {
        val target = pipe ?: SERVICE_PIPE
        // The pipe is skipped only when the existence check runs and answers false; if the check
        // throws, the disconnect is still attempted.
        if (runCatching { File(target).exists() }.getOrDefault(true) == false) return
        // Holds the client the worker opens, so this thread can close it in finally even after a
        // timeout; a client opened only after the wait gave up is closed by the worker itself.
        val pcRef = AtomicReference<PipeClient?>()
        val done = CompletableFuture<Boolean>()
        Thread {
            val ok = runCatching {
                // The pipe client is opened on a daemon thread, so a blocking open, write or read
                // can only delay the caller by DISCONNECT_MS, and the thread does not keep the JVM
                // alive.
                val pc = if (pipe == null) PipeClient() else PipeClient(pipe)
                pcRef.set(pc)
                // If the main thread has already timed out, the worker claims the client by
                // resetting the reference and closes it itself. If the finally block took it
                // first, the compareAndSet fails, later pipe I/O fails on the closed client, and
                // runCatching returns false.
                if (done.isDone && pcRef.compareAndSet(pc, null)) { pc.close(); return@runCatching false }
                pc.write(Envelope("request", 1L, "disconnect"))
                // The reply is read only so the call blocks until the server answers; its content
                // is not inspected.
                pc.read()
                true
            }.getOrDefault(false)
            done.complete(ok)
        }.apply { isDaemon = true; start() }
        try {
            done.get(DISCONNECT_MS, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            // 超时或出错: 放行,由 finally 关掉 client.
            done.complete(false)
        } finally {
            // getAndSet(null) makes sure only one side closes the client: either this block or the
            // worker at the compareAndSet above.
            runCatching { pcRef.getAndSet(null)?.close() }
        }
    }

    /**
     * 显式卸载确认框(JOptionPane,挂在临时的置顶 JFrame 上,用完 dispose).
     * 返回 YES=true;对话框本身出错时按确认处理.
     */
    private fun confirmUninstall(): Boolean {
        // The dialog text is Chinese only when the default locale's language is "zh"; every other
        // locale gets English.
        val zh = Locale.getDefault().language == "zh"
        val title = if (zh) "卸载 AnyNetGo" else "Uninstall AnyNetGo"
        val msg = if (zh)
            "确定要卸载 AnyNetGo 吗?\n\n将断开当前连接、关闭系统代理,并移除后台服务与已安装的文件。"
        else
            "Uninstall AnyNetGo?\n\nThis disconnects the current session, turns off the system proxy, and removes the background service and installed files."
        return runCatching {
            val result = AtomicBoolean(false)
            // invokeAndWait runs the dialog on the Swing event thread and blocks this thread until
            // the user answers; result carries the answer back.
            javax.swing.SwingUtilities.invokeAndWait {
                val f = javax.swing.JFrame()
                f.isUndecorated = true
                // A zero-size, undecorated, always-on-top frame gives the dialog an owner centred
                // on screen without showing a visible window.
                f.setSize(0, 0)
                f.setLocationRelativeTo(null)
                f.isAlwaysOnTop = true
                f.isVisible = true
                try {
                    val r = javax.swing.JOptionPane.showConfirmDialog(
                        f, msg, title,
                        javax.swing.JOptionPane.YES_NO_OPTION,
                        javax.swing.JOptionPane.QUESTION_MESSAGE
                    )
                    // Only YES counts as consent; NO or closing the dialog gives false.
                    result.set(r == javax.swing.JOptionPane.YES_OPTION)
                } finally {
                    f.dispose()
                }
            }
            result.get()
        }.getOrDefault(true) // swing 出错时按已确认处理
    }

    /**
     * 当前安装版本的 ProductCode. 先用 **UpgradeCode** 反查(并确认确有安装登记),
     * 找不到再按 Uninstall 键下 DisplayName 精确匹配兜底. 都没有 → null.
     */
    private fun productCode(): String? {
        // 识别 1: UpgradeCode 反查
        for (pc in productCodesUnderUpgradeCode()) {
            // A product listed under the UpgradeCode is accepted only if isReallyInstalled finds
            // its registration, so stale UpgradeCode entries are skipped.
            if (isReallyInstalled(pc)) return pc
        }

        // 识别 2: DisplayName **精确**相等(忽略大小写与首尾空白)
        val bases = listOf(
            WinReg.HKEY_LOCAL_MACHINE to "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
            WinReg.HKEY_LOCAL_MACHINE to "SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
            WinReg.HKEY_CURRENT_USER to "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
        )
        // Checks the 64-bit machine Uninstall key first, then the WOW6432Node view, then the
        // current user's key, and returns the first match.
        for ((hive, path) in bases) {
            val subs = runCatching { Advapi32Util.registryGetKeys(hive, path) }.getOrNull() ?: continue
            for (sub in subs) {
                // Only subkeys named like a braced GUID are checked, which limits the match to
                // entries keyed by ProductCode.
                if (!sub.startsWith("{")) continue
                val dn = runCatching {
                    if (Advapi32Util.registryValueExists(hive, "$path\\$sub", "DisplayName"))
                        Advapi32Util.registryGetStringValue(hive, "$path\\$sub", "DisplayName")
                    else null
                }.getOrNull() ?: continue
                // The subkey name itself is returned as the ProductCode, e.g. "{…}" exactly as
                // stored, and later goes straight into the msiexec /x argument.
                if (dn.trim().equals(DISPLAY_NAME, ignoreCase = true)) return sub
            }
        }
        return null
    }

    /** [Installer\UpgradeCodes\{packed}\] 的 values 名 = 该 UpgradeCode 下各 ProductCode 的 32 hex 压缩串. */
    private fun productCodesUnderUpgradeCode(): List<String> {
        val p = packGuid(UPGRADE_CODE) ?: return emptyList()
        val key = "SOFTWARE\\Classes\\Installer\\UpgradeCodes\\$p"
        // The value names under this key are the packed ProductCodes; the value data is not used.
        // A missing key or a read error gives an empty list.
        val vals = runCatching { Advapi32Util.registryGetValues(WinReg.HKEY_LOCAL_MACHINE, key) }.getOrNull() ?: return emptyList()
        // Names that are not 32 hex characters are dropped silently by unpackGuid returning null.
        return vals.keys.mapNotNull { unpackGuid(it) }
    }

    /** 该 ProductCode 确有安装登记(Installer UserData 的 InstallProperties 或 Uninstall 键存在). */
    private fun isReallyInstalled(productCode: String): Boolean {
        val packed = packGuid(productCode) ?: return false
        // S-1-5-18 is the LocalSystem SID, under which Windows Installer records per-machine
        // installs.
        val installProps = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Installer\\UserData\\S-1-5-18\\Products\\$packed\\InstallProperties"
        if (runCatching { Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, installProps) }.getOrDefault(false)) return true
        val uninstallKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$productCode"
        return runCatching { Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, uninstallKey) }.getOrDefault(false)
    }

    // ─── MSI GUID 压缩/展开(纯函数). ───
    // 压缩形式: 前三段各自整体反转,后两段按两个字符一组交换,去掉花括号与连字符.

    /** `{8-4-4-4-12}` GUID(大小写无关,花括号可选) → 32 hex 压缩串(大写). 非法输入 → null. */
    internal fun packGuid(guid: String): String? {
        // trim('{','}') strips braces only at the ends, while every hyphen is removed, so a bare
        // 32-hex GUID is also accepted.
        val g = guid.trim().trim('{', '}').replace("-", "")
        if (g.length == 32) {
            if (!g.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }) return null
            // Example: {12345678-9ABC-DEF0-1234-56789ABCDEF0} becomes
            // 87654321CBA90FED21436587A9CBED0F.
            return transformGuidHex(g).uppercase(Locale.ROOT)
        }
        return null
    }

    /** 32 hex 压缩串 → `{8-4-4-4-12}` 大写带花括号. 非法输入 → null. */
    internal fun unpackGuid(packed: String): String? {
        val p = packed.trim()
        if (p.length == 32) {
            if (!p.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }) return null
            val h = transformGuidHex(p).uppercase(Locale.ROOT)
            // Regroups the 32 characters as 8-4-4-4-12; the packed example under packGuid unpacks
            // back to {12345678-9ABC-DEF0-1234-56789ABCDEF0}.
            return "{" + h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16) +
                "-" + h.substring(16, 20) + "-" + h.substring(20) + "}"
        }
        return null
    }

    // 压缩与展开是同一个对合变换.
    private fun transformGuidHex(h: String): String {
        fun rev(t: String) = t.reversed()
        fun swap(t: String) = buildString {
            // Callers always pass 4 or 12 characters here, both even, so t[i + 1] stays in range.
            for (i in 0..t.length - 1 step 2) {
                append(t[i + 1])
                append(t[i])
            }
        }
        // Assumes exactly 32 characters, which both callers check first. Reversing and
        // pair-swapping each undo themselves, so applying the transform twice returns the input.
        return rev(h.substring(0, 8)) + rev(h.substring(8, 12)) + rev(h.substring(12, 16)) +
            swap(h.substring(16, 20)) + swap(h.substring(20, 32))
    }

    /**
     * 找不到安装登记或临时脚本写入失败时的提示框(JOptionPane,挂在临时的置顶 JFrame 上,用完 dispose).
     */
    private fun showCannotUninstall(writeFailed: Boolean = false) {
        val zh = Locale.getDefault().language == "zh"
        val title = if (zh) "无法卸载 AnyNetGo" else "Cannot uninstall AnyNetGo"
        // The write-failure message is chosen first; the locale then picks the language within
        // each case.
        val msg = if (writeFailed) {
            if (zh)
                "无法写入临时文件,卸载没有开始。\n\n当前的连接、系统代理与已安装的程序都未被改动。\n请检查磁盘空间与临时目录权限后重试。"
            else
                "Could not write a temporary file, so the uninstall was not started.\n\nYour connection, system proxy and installed files are unchanged.\nCheck disk space and TEMP permissions, then try again."
        } else {
            if (zh)
                "在系统中找不到 AnyNetGo 的安装登记,Windows 无法卸载它。\n\n当前的连接、系统代理与后台服务都未被改动 —— 程序仍可正常使用。请联系客服协助清理。"
            else
                "Windows has no installation record for AnyNetGo, so it cannot be uninstalled.\n\nYour connection, system proxy and background service are unchanged — the app still works. Please contact support."
        }
        // showMessageDialog 为模态;finally 里 dispose 掉临时 JFrame.
        runCatching {
            // Any Swing failure is swallowed, so the caller returns normally whether or not the
            // message was shown.
            javax.swing.SwingUtilities.invokeAndWait {
                val f = javax.swing.JFrame()
                f.isUndecorated = true
                f.setSize(0, 0)
                f.setLocationRelativeTo(null)
                f.isAlwaysOnTop = true
                f.isVisible = true
                try {
                    javax.swing.JOptionPane.showMessageDialog(f, msg, title, javax.swing.JOptionPane.ERROR_MESSAGE)
                } finally {
                    f.dispose()
                }
            }
        }
    }

    // 当前进程的可执行文件;以 java.exe/javaw.exe 运行(非打包启动器)时为 null.
    private fun launcherExe(): File? =
        ProcessHandle.current().info().command().map(::File).orElse(null)
            ?.takeIf { it.exists() && !it.name.equals("java.exe", true) && !it.name.equals("javaw.exe", true) }
    /**
     * Gives null when APPDATA is unset; each caller then skips its Start Menu work.
     */
    private fun startMenuGroup(): File? = System.getenv("APPDATA")?.let { File(it, "Microsoft\\Windows\\Start Menu\\Programs\\$GROUP") }
    /**
     * Single quotes are doubled for a PowerShell single-quoted literal, e.g. it's becomes 'it''s'.
     */
    private fun psq(s: String) = "'" + s.replace("'", "''") + "'"
    /**
     * Double quotes inside the text are removed, not escaped, before the text is wrapped in double
     * quotes.
     */
    private fun dq(s: String) = "\"" + s.replace("\"", "") + "\""
    /**
     * Returns true only if the process starts and exits with code 0. All output is discarded, and
     * waitFor blocks until the process exits.
     */
    private fun exec(vararg cmd: String): Boolean = runCatching {
        ProcessBuilder(*cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0
    }.getOrDefault(false)
}
