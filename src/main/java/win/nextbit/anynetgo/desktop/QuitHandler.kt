/*
 * Sends platform quit requests through quitCleanly and finishes the quit only when it calls back;
 * unsupported platforms and errors are silently skipped.
 */
package win.nextbit.anynetgo.desktop

import java.awt.Desktop

fun installQuitHandler(quitCleanly: (then: () -> Unit) -> Unit) {
    runCatching {
        val desktop = Desktop.getDesktop()
        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            desktop.setQuitHandler { _, response ->
                quitCleanly { response.performQuit() }
            }
        }
    }
}
