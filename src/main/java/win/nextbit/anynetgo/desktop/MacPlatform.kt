/*
 * Binds the desktop platform interfaces to macOS implementations. The tunnel controller gets a
 * factory lambda that reads systemProxyMode each time it runs and builds a client for either the
 * user-space daemon or the helper socket.
 */
package win.nextbit.anynetgo.desktop

import java.awt.Window

/** macOS 平台实现：更新通道 + 系统代理 + TUN 控制器 + 窗口外观。 */
object MacPlatform : DesktopPlatform {
    // 更新通道按序：先本机架构通道 "macos-<arch>"，再通用通道 "macos"。
    override val updateChannels get() = listOf("macos-" + getArchSlug(), "macos")
    override val systemProxy: SystemProxy get() = MacSystemProxy
    // 系统代理模式连用户态 daemon（先确保其在运行），否则连特权 helper 的 socket。
    override fun createTunnelController(systemProxyMode: () -> Boolean): DesktopTunnelController =
        DesktopTunnelController({
            if (systemProxyMode()) {
                // The daemon is ensured before its socket client is created.
                MacDaemon.ensureRunning(macDaemonSocketPath())
                UnixSocketClient(macDaemonSocketPath())
            } else {
                // No install or readiness check is made here, so the helper socket is used as is.
                UnixSocketClient(MacHelperInstall.HELPER_SOCKET)
            }
        })
    override fun applyWindowChrome(window: Window, dark: Boolean) = Unit
}
