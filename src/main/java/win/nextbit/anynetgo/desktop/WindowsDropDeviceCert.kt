package win.nextbit.anynetgo.desktop

/**
 * Cancel / discard an in-flight add-device flow by running the helper through
 * [DropDeviceCertProc].
 *
 * Locates the binary via [WindowsService.locateUserExe]. If it is not found we return
 * false without throwing so callers can fire-and-forget.
 */
object WindowsDropDeviceCert {

    /**
     * @param reauth forwarded to the helper run by [DropDeviceCertProc].
     */
    suspend fun run(reauth: Boolean): Boolean {
        val exe = WindowsService.locateUserExe()
        // A missing helper is reported as false, not thrown, so callers may ignore the result.
        if (exe == null) {
            System.err.println("[WindowsDropDeviceCert] syshelpersvc.exe not found")
            return false
        }
        return DropDeviceCertProc.run(exe.path, tag = "WindowsDropDeviceCert", reauth = reauth)
    }
}
