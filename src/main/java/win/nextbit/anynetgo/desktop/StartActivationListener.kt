package win.nextbit.anynetgo.desktop

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Starts the activation server of [SingleInstance]; every code it receives is
 * handed to the main dispatcher together with the view model and window state.
 */
internal suspend fun startActivationListener(
    baseDir: File,
    scope: CoroutineScope,
    viewModel: AppViewModel,
    windowVisible: MutableState<Boolean>,
) {
    // Server callbacks are not assumed to run on the UI thread, so each code is handled on
    // Dispatchers.Main, where Compose state changes.
    SingleInstance.startActivationServer(baseDir) { code ->
        scope.launch(Dispatchers.Main) { handleActivationCode(code, viewModel, windowVisible) }
    }
}

/** 收到激活信号:显示窗口;带平台码时以它恢复。 */
internal fun handleActivationCode(code: String?, viewModel: AppViewModel, windowVisible: MutableState<Boolean>) {
    windowVisible.value = true
    if (code != null) viewModel.resumeWithCode(code)
}
