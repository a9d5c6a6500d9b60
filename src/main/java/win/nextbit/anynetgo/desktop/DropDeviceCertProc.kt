/*
 * Runs the core executable's dropdevicecert subcommand once, with empty stdin and a 45 s limit,
 * and turns the result into true or false. run returns false without interpreting if OneShotProc
 * gives null. interpret judges only by the exit code, and uses stdout just to pick a log line.
 */
package win.nextbit.anynetgo.desktop

import win.nextbit.anynetgo.shared.util.Diag

/**
 * `dropdevicecert` 子进程封装:跑核心丢弃本机设备证书(reauth 时带 `--reauth`)。
 * 决策见 [interpret](数据 → 决策分离)。
 */
object DropDeviceCertProc {
    private const val DROP_WAIT_MS = 45_000L

    suspend fun run(exe: String, tag: String, reauth: Boolean): Boolean {
        val cmd = if (reauth) listOf(exe, "dropdevicecert", "--reauth") else listOf(exe, "dropdevicecert")
        val result = OneShotProc.run(cmd, ByteArray(0), tag, DROP_WAIT_MS, false) ?: return false
        return interpret(tag, reauth, result.exit, result.out, result.err)
    }

    /** 纯决策(可测):exit 码 → true=ok / false=失败。 */
    internal fun interpret(tag: String, reauth: Boolean, exit: Int?, out: String, err: String): Boolean = when {
        // Exit 0 always counts as success; under reauth, stdout only decides which message is
        // logged.
        exit == 0 -> {
            if (reauth) {
                when (out.trim()) {
                    "rekeyed" -> Diag.log { "[$tag] 重新认证:本机被手动踢过,已换新设备钥匙" }
                    "kept" -> Diag.log { "[$tag] 重新认证:保留原设备钥匙" }
                    else -> Diag.log { "[$tag] 重新认证:核心未报告是否换钥(旧版核心?),已按普通丢证书处理" }
                }
            }
            true
        }
        // exit 8 = 换钥失败:旧钥匙已保留,这次登录会被服务端拒绝。
        exit == KernelContract.DROPCERT_REKEY_FAILED_CODE -> {
            System.err.println("[$tag] 🔴 换钥失败:本机被手动踢过、需要新设备钥匙," +
                "但没换成(旧钥匙已保留,下次登录再试),这次登录会被服务端拒绝 —— ${err.trim()}")
            false
        }
        else -> {
            // A null exit code is printed as a timeout.
            System.err.println("[$tag] exit ${exit ?: "超时"}: ${err.trim()}")
            false
        }
    }
}
