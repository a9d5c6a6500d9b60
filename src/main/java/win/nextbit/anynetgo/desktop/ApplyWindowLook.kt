/*
 * Once, on first composition, asks for content under a transparent, titleless macOS title bar,
 * then keeps the window between 500x640 and 900x920.
 */
package win.nextbit.anynetgo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Dimension

/** Sets the macOS title bar properties and the window size limits; failures are ignored. */
@Composable
internal fun FrameWindowScope.ApplyWindowLook() {
    LaunchedEffect(Unit) {
        runCatching {
            window.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
            window.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
            window.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
        }
        // A separate runCatching means that a failure in the title bar block still lets the size
        // limits apply.
        runCatching {
            window.minimumSize = Dimension(500, 640)
            window.maximumSize = Dimension(900, 920)
        }
    }
}
