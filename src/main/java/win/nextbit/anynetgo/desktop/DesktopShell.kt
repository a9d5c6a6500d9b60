/*
 * Lays out the desktop window as a fixed 88 dp icon sidebar beside a content area, and the
 * selected sidebar index decides which screen fills that area. Data flows one way: each screen
 * reads the shared UiState, and user actions go back out as AppViewModel method references or the
 * caller's callbacks. The saved section index is the only state the sidebar and content share, so
 * the order of SECTIONS must match the branches of the content `when`. A second local flag drives
 * the reachability dialog, and browser opens run on a coroutine scope tied to this composition.
 */
package win.nextbit.anynetgo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import win.nextbit.anynetgo.shared.plugin.CustomerServiceTarget
import win.nextbit.anynetgo.shared.plugin.PluginPage
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.shared.presentation.resolveDark
import win.nextbit.anynetgo.shared.presentation.resolveLocaleTag
import win.nextbit.anynetgo.ui.components.ReachabilityDialog
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.screens.account.AccountView
import win.nextbit.anynetgo.ui.screens.dashboard.DashboardView
import win.nextbit.anynetgo.ui.screens.node.NodeTabView
import win.nextbit.anynetgo.ui.screens.settings.SettingsRoute
import win.nextbit.anynetgo.ui.screens.traffic.TrafficRecordView
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon
import win.nextbit.anynetgo.ui.util.openExternalChecked

/**
 * Position is meaning here: each entry's index is what `section` stores and what the content
 * `when` matches, so reordering or adding entries needs matching branches there. Labels are
 * untranslated keys that pass through tr when drawn.
 */
private val SECTIONS =
    listOf(
        Section("连接", "solar.plug-circle"),
        Section("节点", "solar.server"),
        Section("流量", "solar.pie-chart"),
        Section("我的", "solar.shield-user"),
    )

// Top inset on macOS so the first sidebar item clears the title-bar buttons.
internal val MacTitleBarInset: Dp =
    if ((System.getProperty("os.name") ?: "").startsWith("Mac")) 28.dp else 0.dp

/**
 * Desktop shell: a fixed icon sidebar switches the content section (连接 / 节点 / 流量 / 我的);
 * the pinned 设置 item at the bottom opens the app settings route.
 */
@Composable
fun DesktopShell(
    state: UiState,
    viewModel: AppViewModel,
    proxyState: DesktopProxyState,
    onToggleConnect: () -> Unit,
    onToggleProxyMode: () -> Unit,
    onOpenSettings: (SettingsRoute) -> Unit,
) {
    val t = LocalBrandTheme.current
    // Starts at 0, the first SECTIONS entry, which is the dashboard. rememberSaveable keeps the
    // choice across recomposition and saved-state restore. Both the sidebar and the dashboard's
    // onSelectSection write it.
    var section by rememberSaveable { mutableIntStateOf(0) }
    // Whether the reachability dialog is shown; closing it also clears the site probes.
    var reachabilityOpen by remember { mutableStateOf(false) }
    // Work launched here is cancelled when DesktopShell leaves the composition.
    val scope = rememberCoroutineScope()
    // Opens a plugin page in the browser with the current theme and locale.
    val locale: String = resolveLocaleTag(state.language.tag, Locale.current.toLanguageTag())
    // Reduces appearance, theme mode and the system dark flag to exactly "dark" or "light" for the
    // page request.
    val themeName: String =
        if (resolveDark(state.appearance, state.themeMode, isSystemInDarkTheme())) "dark" else "light"
    // Keyed on themeName and locale so the lambda is rebuilt when either changes; otherwise pages
    // would open with the old theme or language. Each call launches its own coroutine and returns
    // at once.
    val openInBrowser: (PluginPage) -> Unit = remember(scope, viewModel, themeName, locale) {
        { page -> scope.launch { openPluginPage(viewModel, page, themeName, locale) } }
    }
    // Refresh the notice summary once when the shell enters the composition.
    LaunchedEffect(Unit) { viewModel.refreshNoticeSummary(force = true) }

    Row(modifier = Modifier.fillMaxSize().background(t.background)) {
        // The flag turns true only through AccountView's onOpenReachability.
        if (reachabilityOpen) {
            ReachabilityDialog(
                state = state,
                onProbeSite = { host -> viewModel.probeSite(host) },
                onProbeAll = viewModel::probeAllSites,
                onClose = {
                    reachabilityOpen = false
                    viewModel.clearSiteProbes()
                },
            )
        }

        // Sidebar — section switcher + a pinned Settings item at the bottom.
        // Top padding reserves space for the overlapping macOS title-bar controls (see MacTitleBarInset).
        Column(
            modifier = Modifier.width(88.dp).fillMaxHeight().background(t.surface)
                .padding(top = 18.dp + MacTitleBarInset, bottom = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // An item is highlighted when its index equals `section`, and a click stores that
            // index, which recomposes the content `when`.
            SECTIONS.forEachIndexed { index, s ->
                SidebarItem(label = s.label, icon = s.icon, selected = section == index) { section = index }
            }
            // The weighted spacer takes all leftover column height.
            Spacer(Modifier.weight(1f)) // push Settings to the bottom
            // Never shown as selected because Settings is not a section; a click hands the route
            // to the caller and leaves `section` unchanged.
            SidebarItem(label = "设置", icon = "solar.settings", selected = false) {
                onOpenSettings(SettingsRoute.AppSettings)
            }
        }

        // weight(1f) gives the content all width left over after the fixed sidebar.
        Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
            // There is no else branch, so an index outside 0..3 leaves the content box empty.
            when (section) {
                // systemProxy is collected inside modeSlot, so proxy changes are read only where
                // the chip is composed. onSelectSection uses the same indices as SECTIONS.
                0 -> DashboardView(
                    state = state,
                    onToggleConnect = onToggleConnect,
                    onCycleRoutingMode = viewModel::cycleRoutingMode,
                    onSelectSection = { section = it },
                    modeSlot = { ProxyModeChip(proxyState.systemProxy.collectAsState().value, onToggleProxyMode) },
                    onOpenNews = { page ->
                        // Clear the unread badge as soon as the news page is opened.
                        viewModel.markNoticesSeen()
                        openInBrowser(page)
                    },
                )
                // Selecting, speed-testing and reloading nodes are all delegated straight to the
                // view model.
                1 -> NodeTabView(
                    state = state,
                    onSelectNode = viewModel::selectNode,
                    onProbeNode = viewModel::speedTest,
                    onRefreshNodes = viewModel::reloadNodes,
                )
                2 -> TrafficRecordView(
                    state = state,
                    onClearTrafficRecord = viewModel::clearTrafficRecord,
                )
                3 -> AccountView(
                    state = state,
                    onOpenSettings = onOpenSettings,
                    onSignOut = viewModel::signOut,
                    onRefreshAccount = viewModel::refreshAccount,
                    onDeleteAccount = viewModel::deleteAccount,
                    onOpenPluginPage = openInBrowser,
                    // Plugin targets open in the browser; widget targets only when they are http(s) URLs.
                    onCustomerService = { target ->
                        when (target) {
                            is CustomerServiceTarget.Plugin -> openInBrowser(target.page)
                            is CustomerServiceTarget.Widget ->
                                target.value
                                    .takeIf { it.startsWith("http://") || it.startsWith("https://") }
                                    ?.let { openExternalChecked(it) }
                        }
                    },
                    onRunPluginAction = { scope.launch { openPanel(viewModel) } },
                    // Only offered when the view model can probe sites; opens the reachability dialog.
                    onOpenReachability = if (viewModel.canProbeSites())
                        { { reachabilityOpen = true } }
                    else
                        null,
                )
            }
        }
    }
}

/**
 * Draws one sidebar entry as an icon above a translated label, both in the same tint, inside a
 * rounded clickable box.
 */
@Composable
private fun SidebarItem(label: String, icon: String, selected: Boolean, onClick: () -> Unit) {
    val t = LocalBrandTheme.current
    // The tint is primary when selected and secondary text colour otherwise, and it is shared by
    // icon and label.
    val tint: Color = if (selected) t.primary else t.textSecondary
    // Modifier order matters. The outer padding sits outside the clip, which leaves gaps between
    // highlights. Clipping before background and clickable keeps both the highlight and the ripple
    // rounded. The last padding comes after clickable, so the 8 dp stays inside the tap target.
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) t.primary.copy(alpha = 0.16f) else Color.Transparent)
            .clickable(onClick = onClick).padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            SolarIcon(name = icon, size = 24.dp, tint = tint)
            // The label is translated at draw time, and selected items use SemiBold weight.
            Text(text = tr(label), color = tint, fontSize = 11.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
        }
    }
}
