/*
 * Keeps at most one usermode helper process started by this app. ensureRunning is synchronized and
 * reuses the stored process while it is alive. Otherwise it locates the binary, creates the
 * user-kernel directory under desktopBaseDir, and starts the helper with this process's PID and
 * that directory.
 */
package win.nextbit.anynetgo.desktop

import java.io.File

/**
 * Windows：以 **usermode** 拉起 syshelpersvc.exe（`--parent` 传入本进程 PID，`--base` 指向 user-kernel 目录）。
 */
object WindowsUserKernel {
    const val WINDOWS_USER_PIPE = "\\\\.\\pipe\\SysHelperSvc-user"
    @Volatile
    private var process: Process? = null

    @Synchronized
    fun ensureRunning() {
        val running = process
        if (running != null && running.isAlive) return
        val binary = WindowsService.locateUserExe() ?: run {
            System.err.println("[WindowsUserKernel] syshelpersvc.exe not found (bundle / \$ANYNETGO_SERVICE)")
            return
        }
        val appDir = File(desktopBaseDir(), "user-kernel").apply { mkdirs() }
        // A failed start stores null, so the next call tries again.
        process = runCatching {
            ProcessBuilder(
                binary.path,
                "usermode",
                "--parent", ProcessHandle.current().pid().toString(),
                "--base", appDir.path,
            )
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        }.onFailure { System.err.println("[WindowsUserKernel] spawn failed: ${it.message}") }.getOrNull()
    }
}
