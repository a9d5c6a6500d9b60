/*
 * Compose effect cleanup that cancels the view model's pair login when the effect leaves
 * composition or restarts.
 */
package win.nextbit.anynetgo.desktop

import androidx.compose.runtime.DisposableEffectResult
import win.nextbit.anynetgo.shared.presentation.AppViewModel

class PairLoginDisposable(
    private val viewModel: AppViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.cancelPairLogin()
    }
}
