/*
 * Windows implementation of DesktopPlatform. Its tunnel controller gets a factory lambda that asks
 * systemProxyMode each time it runs and picks which pipe to connect from the answer.
 */
package win.nextbit.anynetgo.desktop

import java.awt.Window

/** Windows 平台实现：更新通道 + 注册表系统代理 + 命名管道 TUN 控制器 + 深色标题栏。 */
object WindowsPlatform : DesktopPlatform {
    /**
     * The arch-specific channel is listed before the generic windows one.
     */
    override val updateChannels get() = listOf("windows-" + getArchSlug(), "windows")
    override val systemProxy: SystemProxy get() = WindowsSystemProxy
    // 系统代理模式连用户态内核（先确保其在运行），否则连 TUN 服务的管道。
    override fun createTunnelController(systemProxyMode: () -> Boolean): DesktopTunnelController =
        DesktopTunnelController({
            if (systemProxyMode()) {
                WindowsUserKernel.ensureRunning()
                PipeClient(WindowsUserKernel.WINDOWS_USER_PIPE)
            } else {
                // No pipe name is given, so PipeClient's default pipe is used.
                PipeClient()
            }
        })
    override fun applyWindowChrome(window: Window, dark: Boolean) = WindowsChrome.applyDarkTitleBar(window, dark)
}
