/*
 * Opens a link in the system browser, but only for http or https. It tries java.awt.Desktop first
 * and falls back to the platform's command-line opener.
 */
package win.nextbit.anynetgo.ui.util

import java.awt.Desktop
import java.net.URI

/** 在系统浏览器中打开 [url];只接受 http / https,其它一概忽略。 */
fun openExternalChecked(url: String) {
    // A malformed string throws URISyntaxException; runCatching turns that into a silent return.
    val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return
    // A URI without a scheme gives null, which is not in the set, so relative links are ignored as
    // well.
    if (uri.scheme?.lowercase() !in setOf("http", "https")) return
    // browse throws when Desktop is unsupported or headless, and then the OS command below is used
    // instead.
    if (runCatching { Desktop.getDesktop().browse(uri) }.isSuccess) return
    val os = System.getProperty("os.name").orEmpty()
    val cmd = when {
        os.startsWith("Windows") -> listOf("rundll32", "url.dll,FileProtocolHandler", uri.toString())
        os.startsWith("Mac") -> listOf("open", uri.toString())
        else -> listOf("xdg-open", uri.toString())
    }
    // A failure to start the command is swallowed, so the caller gets no signal either way.
    runCatching { ProcessBuilder(cmd).start() }
}
