/*
 * Finds the daemon binary via MacDaemon and passes it, with the reauth flag, to
 * DropDeviceCertProc; returns false when no binary is found.
 */
package win.nextbit.anynetgo.desktop

object MacDropDeviceCert {
    suspend fun run(reauth: Boolean): Boolean {
        val bin = MacDaemon.daemonPath() ?: run {
            System.err.println("[MacDropDeviceCert] anynetgo-daemon not found")
            return false
        }
        return DropDeviceCertProc.run(bin, "MacDropDeviceCert", reauth)
    }
}
