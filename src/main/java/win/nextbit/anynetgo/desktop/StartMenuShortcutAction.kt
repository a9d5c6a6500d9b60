/*
 * On Windows only, ensures the Start Menu shortcut exists, running the work on the IO dispatcher.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StartMenuShortcutAction {
    suspend operator fun invoke() {
        if (isWindows()) {
            withContext(Dispatchers.IO) { WindowsUninstall.ensureStartMenuShortcut() }
        }
    }
}
