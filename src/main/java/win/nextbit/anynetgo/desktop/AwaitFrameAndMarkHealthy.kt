package win.nextbit.anynetgo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos

/**
 * Waits for a frame to be rendered, then marks rendering as healthy.
 */
@Composable
internal fun AwaitFrameAndMarkHealthy() {
    LaunchedEffect(Unit) {
        // Resumes only once a frame is drawn, so healthy means rendering actually happened.
        withFrameNanos { }
        RenderGate.markHealthy()
    }
}
