/*
 * Identifies the client by OS name and architecture, computed once.
 */
package win.nextbit.anynetgo.shared.net

/** 发给网关与内核的 User-Agent。 */
object AppUserAgent {
    val value: String = "AnyNetGo/${System.getProperty("os.name").orEmpty()} (${System.getProperty("os.arch").orEmpty()})"
}
