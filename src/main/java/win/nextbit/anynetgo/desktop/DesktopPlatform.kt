/*
 * Per-OS hooks for update channels, the system proxy, building a tunnel controller and styling
 * window chrome.
 */
package win.nextbit.anynetgo.desktop

import java.awt.Window

interface DesktopPlatform {
    val updateChannels: List<String>

    val systemProxy: SystemProxy

    fun createTunnelController(systemProxyMode: () -> Boolean): DesktopTunnelController

    fun applyWindowChrome(window: Window, dark: Boolean)
}
