/*
 * Composes the main window: it applies the window look, waits for the first frame to mark
 * rendering healthy, then themes the UI from state and draws a single DesktopRootContent. The
 * settings navigation stack lives here and is handed down, so the root content and the
 * app-settings callback push routes onto the same list.
 */
package win.nextbit.anynetgo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import win.nextbit.anynetgo.shared.geo.GeoRuleSetStore
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.screens.settings.SettingsRoute
import win.nextbit.anynetgo.ui.theme.AnyNetGoTheme
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/**
 * 主窗口内容:窗口外观与标题栏、首帧后标记渲染健康,主题之下是 [DesktopRootContent];
 * 代理模式切换与强制连接一样先抢 [opLock],抢不到即丢弃。
 */
@Composable
internal fun FrameWindowScope.MainWindowContent(
    vm: AppViewModel,
    proxyState: DesktopProxyState,
    toggle: () -> Unit,
    force: () -> Unit,
    opLock: Mutex,
    scope: CoroutineScope,
    controller: DesktopTunnelController,
    auth: DesktopAuthService,
    geo: GeoRuleSetStore,
    state: UiState,
) {
    ApplyWindowLook()
    AwaitFrameAndMarkHealthy()
    val settingsStack = remember { mutableStateListOf<SettingsRoute>() }
    // The holder always carries the newest state, so the remembered content can read fresh values
    // without being rebuilt.
    val stateHolder = rememberUpdatedState(state)
    AnyNetGoTheme(state) {
        // Chrome follows the theme's dark flag, which is why it is applied inside AnyNetGoTheme.
        ApplyChrome(LocalBrandTheme.current.isDark)
        // Rebuilt only when vm changes; every other argument is captured as it was when the
        // content was first built.
        val content = remember(vm) {
            DesktopRootContent(
                viewModel = vm,
                proxyState = proxyState,
                onToggleConnect = toggle,
                onToggleProxyMode = {
                    if (opLock.tryLock()) {
                        scope.launch {
                            ToggleTunnelAction(proxyState.isSystemProxy(), vm, proxyState, controller, scope, auth, geo, opLock)()
                        }
                    }
                },
                openAppSettings = { settingsStack.add(SettingsRoute.AppSettings) },
                settingsStack = settingsStack,
                stateHolder = stateHolder,
                onForceConnect = force,
            )
        }
        content()
    }
}
