/*
 * Runs the node probe on Windows by locating the helper executable and handing it, with a log tag,
 * to MacDaemon.probe; returns null when the executable is missing.
 */
package win.nextbit.anynetgo.desktop

/** Windows：经 `syshelpersvc.exe probe` 测节点连通，与 [MacDaemon.probe] 同一契约。 */
object WindowsProbe {
    suspend fun run(gws: List<String>, token: String, icmp: Boolean, onRevoked: (String) -> Unit = {}): Map<String, Int>? {
        val exe = WindowsService.locateUserExe() ?: run {
            System.err.println("[WindowsProbe] syshelpersvc.exe not found")
            return null
        }
        return MacDaemon.probe(gws, token, icmp, onRevoked, exe, "WindowsProbe")
    }
}
