/*
 * Decides whether diagnostics are on, from the environment or a marker file, and copies that into
 * the shared Diag switch; reportStartup prints only after applyGate has run.
 */
package win.nextbit.anynetgo.desktop

import java.io.File
import win.nextbit.anynetgo.shared.util.Diag

/** 诊断开关：环境变量 ANYNETGO_DIAG=1 或数据目录下有 diag 文件时打开（连同 [Diag]）。 */
object DesktopDiag {
    @Volatile var enabled = false
        private set

    fun applyGate() {
        enabled = System.getenv("ANYNETGO_DIAG") == "1" || File(desktopBaseDir(), "diag").exists()
        Diag.enabled = enabled
    }

    fun reportStartup() {
        if (enabled) {
            println("[Diag] ${System.getProperty("os.name")} ${System.getProperty("os.arch")}" +
                " java ${System.getProperty("java.version")} base=${desktopBaseDir()}")
        }
    }
}
