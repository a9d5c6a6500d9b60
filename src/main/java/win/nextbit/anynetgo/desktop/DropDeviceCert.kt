package win.nextbit.anynetgo.desktop

import win.nextbit.anynetgo.shared.util.Diag

/**
 * Drops the device certificate with the platform's one-shot process and also
 * through the controller's IPC; the one-shot result is what gets returned.
 */
suspend fun dropDeviceCert(
    controller: DesktopTunnelController,
    reauth: Boolean,
): Boolean {
    val ok = if (isWindows()) WindowsDropDeviceCert.run(reauth) else MacDropDeviceCert.run(reauth)
    // The IPC drop runs even when the one-shot succeeded; its result only feeds the diagnostic
    // log, never the return value.
    val ipcOk = controller.dropDeviceCertViaIpc(reauth)
    if (!ok && ipcOk) {
        if (Diag.enabled) println("[DropDeviceCert] 一次性进程未完成,但常驻内核已完成同一操作"
                    + "(身份目录相同时已生效)")
    }
    return ok
}
