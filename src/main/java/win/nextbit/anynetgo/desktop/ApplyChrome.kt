package win.nextbit.anynetgo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.FrameWindowScope

/** Applies the window chrome for the current theme through the current platform. */
@Composable
internal fun FrameWindowScope.ApplyChrome(chromeDark: Boolean) {
    // Keyed on chromeDark so the chrome is reapplied whenever the theme flips.
    LaunchedEffect(chromeDark) {
        currentPlatform.applyWindowChrome(window, chromeDark)
    }
}
