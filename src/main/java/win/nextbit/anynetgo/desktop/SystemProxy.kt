/*
 * Platform contract for setting, clearing and checking the operating system's proxy.
 */
package win.nextbit.anynetgo.desktop

/** 操作系统的系统代理（指向本机 127.0.0.1:<port>）。 */
interface SystemProxy {
    fun setProxy(port: Int)
    fun clearProxy()

    /** 系统代理是否开着且指向本机（即我们设的）。 */
    fun isOurProxyActive(): Boolean
}
