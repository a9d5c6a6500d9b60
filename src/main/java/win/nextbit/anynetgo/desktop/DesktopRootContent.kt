/*
 * Draws the desktop root window as a composable function object. It picks the main screen from the
 * phase in the UiState read through stateHolder, then stacks overlays over it: the region-download
 * dialog, a settings page driven by settingsStack, the update dialog or its progress pill, and a
 * tunnel-error banner. All of that sits inside one Box registered as the haze source, so the
 * sticky notice and the two toasts drawn after it appear above it and can blur it. User actions go
 * to AppViewModel or to the constructor callbacks, and opening settings only appends routes to the
 * shared settingsStack.
 */
package win.nextbit.anynetgo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource

import win.nextbit.anynetgo.shared.presentation.AppPhase
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.ToastKind
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.shared.update.UpdateState
import win.nextbit.anynetgo.ui.components.AppToast
import win.nextbit.anynetgo.ui.components.LockedScreen
import win.nextbit.anynetgo.ui.components.OfflineScreen
import win.nextbit.anynetgo.ui.components.RegionDownloadDialog
import win.nextbit.anynetgo.ui.components.StickyNotice
import win.nextbit.anynetgo.ui.components.StickyNoticeHeight
import win.nextbit.anynetgo.ui.components.UpdateDialog
import win.nextbit.anynetgo.ui.components.UpdateProgressPillHost
import win.nextbit.anynetgo.ui.components.updateToastMessage
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.screens.auth.LaunchSplash
import win.nextbit.anynetgo.ui.screens.settings.SettingsHost
import win.nextbit.anynetgo.ui.screens.settings.SettingsRoute
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/** Content of the desktop root window. */
class DesktopRootContent(
    private val viewModel: AppViewModel,
    private val proxyState: DesktopProxyState,
    private val onToggleConnect: () -> Unit,
    private val onToggleProxyMode: () -> Unit,
    private val openAppSettings: () -> Unit,
    private val settingsStack: SnapshotStateList<SettingsRoute>,
    private val stateHolder: State<UiState>,
    private val onForceConnect: () -> Unit,
) : @Composable () -> Unit {
    /**
     * Because the class implements a composable () -> Unit, an instance can be passed wherever
     * composable content is expected, and each recomposition reads stateHolder.value again.
     */
    @Composable
    override fun invoke() {
        // remember keeps one HazeState across recompositions, so the source Box and both toasts
        // stay tied to the same blur state; a fresh one on each pass would break that link.
        val hazeState = remember { HazeState() }
        // Sticky banner for an expired subscription; a null message hides it. While it shows,
        // the content below starts under it, so it covers no control.
        val sub = stateHolder.value.subscription
        // Expiry is checked against nowEpochSeconds from the state, not the system clock, so the
        // banner changes only when that value or the subscription changes; a null subscription
        // never shows it.
        val sticky = if (sub != null && sub.isExpired(stateHolder.value.nowEpochSeconds)) tr("套餐已过期") else null
        // Children draw in order, so the content Box is at the bottom, StickyNotice is above it,
        // and the toasts are on top.
        Box(Modifier.fillMaxSize()) {
            // Blur source for the toasts drawn above it.
            Box(Modifier.fillMaxSize().padding(top = if (sticky != null) StickyNoticeHeight else 0.dp).hazeSource(state = hazeState)) {
                // One snapshot drives the phase switch and most overlays; the reads through
                // stateHolder.value below use the same State object.
                val state = stateHolder.value
                // The when covers every phase, and each branch fills the content area with a
                // single screen.
                when (val phase = state.phase) {
                    AppPhase.Resuming -> LaunchSplash()
                    is AppPhase.Locked -> LockedScreen(phase.reason, remember(viewModel) { viewModel::logout })
                    is AppPhase.Offline -> OfflineScreen(
                        phase.reason, stateHolder.value.isWorking, stateHolder.value.codeRetryAttempt,
                        remember(viewModel) { viewModel::retry }, remember(viewModel) { viewModel::logout })
                    // The last lambda pushes a route onto settingsStack, which brings up the
                    // settings overlay below, because that overlay renders whenever the stack is
                    // non-empty.
                    AppPhase.Dashboard -> DesktopShell(
                        state,
                        viewModel,
                        proxyState,
                        onToggleConnect,
                        onToggleProxyMode,
                    ) { route -> settingsStack.add(route) }
                    // All four sign-in phases share DesktopLoginView, which is given the full
                    // state rather than the phase alone.
                    AppPhase.EnterCode, AppPhase.Login, AppPhase.Register, AppPhase.Forgot ->
                        DesktopLoginView(state, viewModel, openAppSettings)
                }
                // Region-download prompt: confirm downloads then force-connects, decline
                // force-connects without it, routing opens the routing editor, dismiss just closes.
                stateHolder.value.pendingRegionDownload?.let { region ->
                    RegionDownloadDialog(
                        regionCode = region,
                        onConfirm = { viewModel.downloadRegionThen(region) { onForceConnect() } },
                        onDecline = { viewModel.dismissRegionDownload(); onForceConnect() },
                        onOpenRouting = { viewModel.dismissRegionDownload(); settingsStack.add(SettingsRoute.Routing) },
                        onDismiss = { viewModel.dismissRegionDownload() },
                    )
                }

                // Settings overlay — fills the window with the routed page.
                if (settingsStack.isNotEmpty()) {
                    // Luminance ranges from 0 to 1. A dark brand background, such as luminance
                    // 0.1, is used as is, while a lighter one such as 0.8 switches to the surface
                    // color.
                    val bg = if (LocalBrandTheme.current.background.luminance() < 0.5f) {
                        LocalBrandTheme.current.background
                    } else {
                        LocalBrandTheme.current.surface
                    }
                    // The opaque background covers the phase screen underneath, and the
                    // MacTitleBarInset top padding keeps the page clear of the title bar area.
                    Box(Modifier.fillMaxSize().background(bg).padding(top = MacTitleBarInset)) {
                        // The host receives the mutable stack itself, so its pages navigate by
                        // changing the same list that controls whether this overlay exists.
                        SettingsHost(settingsStack, state, viewModel) { DesktopSettingsSections() }
                    }
                }

                // App update: the update dialog, or a small progress pill while minimized.
                LaunchedEffect(Unit) { viewModel.updateCheckEffect() }
                // The LaunchedEffect above runs the update check once when this Box enters
                // composition. While updateState stays null, no update UI is drawn at all.
                state.updateState?.let { us ->
                    val uriHandler = LocalUriHandler.current
                    // The minimized flag switches between the pill and the dialog. When an update
                    // is mandatory, or a download is running, the dialog gets a null onDismiss, so
                    // no dismiss callback is offered.
                    if (state.updateMinimized) {
                        // Minimized: no dialog, only a small progress pill at the top center.
                        Box(
                            Modifier.fillMaxSize().padding(top = MacTitleBarInset),
                            contentAlignment = Alignment.TopCenter,
                        ) {
                            // The pill shows the same downloading flag and progress as the dialog,
                            // so minimizing does not stop the progress display.
                            UpdateProgressPillHost(
                                downloading = state.updateDownloading,
                                progress = state.updateProgress,
                                onRestore = { viewModel.restoreUpdate() },
                            )
                        }
                    } else UpdateDialog(
                        state = us,
                        currentVersion = state.appVersion,
                        onOpenUrl = { url: String ->
                            uriHandler.openUri(url)
                            viewModel.dismissUpdate()
                        },
                        onDismiss = if ((us is UpdateState.Available && us.mandatory) || state.updateDownloading) null else { { viewModel.dismissUpdate() } },
                        canInstall = state.updateCanInstall,
                        downloading = state.updateDownloading,
                        progress = state.updateProgress,
                        onInstall = { viewModel.downloadAndInstallUpdate() },
                        downloaded = state.updateDownloaded,
                        onRunInstaller = { viewModel.installDownloadedUpdate() },
                        onMinimize = { viewModel.minimizeUpdate() },
                    )
                }

                // Tunnel errors are shown as a banner at the bottom.
                state.tunnelError?.let { err ->
                    LaunchedEffect(err) {
                        // The effect is keyed on the error text, so it restarts only when the
                        // message changes; the same text arriving twice in a row does not relaunch
                        // it.
                        viewModel.tunnelErrorEffect()
                    }
                    // The 28 dp bottom padding lifts the banner off the window edge while it stays
                    // centered horizontally.
                    Box(Modifier.fillMaxSize().padding(bottom = 28.dp), contentAlignment = Alignment.BottomCenter) {
                        // The error container colors and the elevations set the banner apart from
                        // the screen behind it.
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.errorContainer,
                            contentColor = MaterialTheme.colorScheme.onErrorContainer,
                            tonalElevation = 6.dp,
                            shadowElevation = 8.dp,
                        ) { Text(err, modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp)) }
                    }
                }
            }

            // Drawn after the content Box, the notice fills the top strip that the content's
            // padding leaves empty when sticky is non-null.
            StickyNotice(sticky)

            // Toasts on top of the blurred content.
            val updateMsg = stateHolder.value.updateState?.let { updateToastMessage(it, stateHolder.value.appVersion) }
            // The message is chosen in priority order: update message, then errorMessage, then
            // notice. For example, if an error and a notice are both set and there is no update
            // message, the error is shown. Dismissing calls dismissUpdate only when an update
            // message is showing, and otherwise calls dismissNotice.
            AppToast(
                message = updateMsg ?: stateHolder.value.errorMessage ?: stateHolder.value.notice,
                kind = if (updateMsg != null) {
                    // An update message for UpdateState.Unknown is styled as an error, and any
                    // other update message as a success.
                    if (stateHolder.value.updateState == UpdateState.Unknown) ToastKind.Error else ToastKind.Success
                } else if (stateHolder.value.errorMessage != null) ToastKind.Error else ToastKind.Success,
                hazeState = hazeState,
                trigger = stateHolder.value.toastTick,
                durationMillis = 3000L,
                onDismiss = { if (updateMsg != null) viewModel.dismissUpdate() else viewModel.dismissNotice() },
            )

            // Important announcement.
            AppToast(
                message = stateHolder.value.importantNotice,
                kind = stateHolder.value.importantNoticeKind,
                hazeState = hazeState,
                onDismiss = { viewModel.dismissImportantNotice() },
            )
        }
    }
}
