/*
 * Points the current user's WinINet proxy at a local loopback port by writing the Internet
 * Settings registry values and then telling WinINet to reload them. setProxy writes both
 * ProxyServer and ProxyEnable before refreshing; clearProxy only sets ProxyEnable to 0 and leaves
 * ProxyServer in place; isOurProxyActive reads both values back. Off Windows, the setters do
 * nothing and the check returns false, and any registry or JNA failure is caught and logged or
 * turned into false instead of being thrown.
 */
package win.nextbit.anynetgo.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/**
 * Windows：写 `HKCU\…\Internet Settings` 的 ProxyServer/ProxyEnable，指向 **127.0.0.1:<port>**，
 * 并经 **JNA** 在进程内调用 `InternetSetOptionW` 通知 WinINet 刷新。
 *
 * 非 Windows 平台不做注册表写入。
 */
object WindowsSystemProxy : SystemProxy {
    /**
     * Read once when the object is first used; a missing os.name becomes an empty string and
     * counts as non-Windows.
     */
    private val isWindows: Boolean = System.getProperty("os.name").orEmpty().startsWith("Windows")
    private const val KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"
    private const val LOOPBACK = "127.0.0.1:"

    override fun setProxy(port: Int) {
        if (!isWindows) {
            println("[SystemProxy] (non-Windows no-op) would set 127.0.0.1:$port")
            return
        }
        runCatching {
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, KEY, "ProxyServer", "${LOOPBACK}$port")
            Advapi32Util.registrySetIntValue(WinReg.HKEY_CURRENT_USER, KEY, "ProxyEnable", 1)
            // The refresh runs after both writes so the notification covers the final values; if
            // it throws, the registry stays changed and only the log records the failure.
            refresh()
            println("[SystemProxy] enabled → ${LOOPBACK}$port")
        }.onFailure { System.err.println("[SystemProxy] set failed: ${it.message}") }
    }

    override fun clearProxy() {
        if (!isWindows) return
        runCatching {
            Advapi32Util.registrySetIntValue(WinReg.HKEY_CURRENT_USER, KEY, "ProxyEnable", 0)
            refresh()
            println("[SystemProxy] cleared")
        }.onFailure { System.err.println("[SystemProxy] clear failed: ${it.message}") }
    }

    override fun isOurProxyActive(): Boolean {
        if (!isWindows) return false
        return runCatching {
            val enabled = Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, "ProxyEnable") &&
                Advapi32Util.registryGetIntValue(WinReg.HKEY_CURRENT_USER, KEY, "ProxyEnable") == 1
            val server = if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, "ProxyServer")) {
                Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, KEY, "ProxyServer").orEmpty()
            } else {
                ""
            }
            enabled && server.startsWith(LOOPBACK)
        }.getOrDefault(false)
    }

    /**
     * 通知 WinINet 代理设置已更改：39 = INTERNET_OPTION_SETTINGS_CHANGED，37 = INTERNET_OPTION_REFRESH。
     */
    private fun refresh() {
        WinINet.INSTANCE.InternetSetOptionW(null, 39, null, 0)
        WinINet.INSTANCE.InternetSetOptionW(null, 37, null, 0)
    }

    /** JNA 绑定 `wininet.dll!InternetSetOptionW`，用于刷新代理。 */
    private interface WinINet : Library {
        fun InternetSetOptionW(hInternet: Pointer?, dwOption: Int, lpBuffer: Pointer?, dwBufferLength: Int): Boolean
        companion object {
            /**
             * The library is loaded on first access to INSTANCE, which happens in refresh after
             * the Windows check has passed.
             */
            val INSTANCE: WinINet = Native.load("wininet", WinINet::class.java)
        }
    }
}
