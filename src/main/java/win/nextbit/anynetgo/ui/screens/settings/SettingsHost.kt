/*
 * Hosts the settings screens as a caller-owned stack of SettingsRoute values. The last entry
 * decides the title and the page, Back removes it, and AppSettingsPage pushes Connection, Routing
 * or Logs onto the same list. Because the stack is a SnapshotStateList, each push or pop
 * recomposes the host with the new top page. Every page is drawn into one scrolling, width-limited
 * column, and the caller's desktopSections are slotted into the app settings page.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.Appearance
import win.nextbit.anynetgo.shared.presentation.Language
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/**
 * 设置宿主:显示 [stack] 顶上的一页,顶栏为返回(出栈)与页名,页面可竖向滚动。
 * [desktopSections] 是宿主平台自带的分区,放在应用设置页的外观之后。
 */
@Composable
fun SettingsHost(
    stack: SnapshotStateList<SettingsRoute>,
    state: UiState,
    viewModel: AppViewModel,
    desktopSections: @Composable () -> Unit = {},
) {
    val t = LocalBrandTheme.current
    // An empty stack draws nothing, so popping the only remaining route also empties the host.
    val route = stack.lastOrNull() ?: return
    // This when covers the sealed routes; a new SettingsRoute needs a branch here and another in
    // the page when below.
    val title = when (route) {
        SettingsRoute.AppSettings -> tr("设置")
        SettingsRoute.Connection -> tr("连接选项")
        SettingsRoute.Routing -> tr("分流")
        SettingsRoute.Logs -> tr("日志")
    }
    Column(Modifier.fillMaxSize()) {
        // Back always pops exactly one route, so leaving Routing returns to whichever page pushed
        // it.
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // removeAt rather than removeLast: the latter binds to a JDK 21 member on newer JDKs.
            TextButton(onClick = { stack.removeAt(stack.lastIndex) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    SolarIcon(name = "solar.arrow-left", size = 16.dp, tint = t.textSecondary)
                    Text(tr("返回"), color = t.textSecondary, fontSize = 13.sp)
                }
            }
            Text(title, color = t.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        // Keyed on the route so every page starts at the top with its own scroll position.
        key(route) {
            // Scrolling lives on this column, which is why pages such as LogsPage give nested
            // lists a fixed height.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // widthIn(max = 560.dp) before fillMaxWidth caps the width: narrow screens are
                // filled, and on wider ones the parent's CenterHorizontally centres the content.
                Column(Modifier.widthIn(max = 560.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    when (route) {
                        // The lambda appends the chosen route, making it the new top of the stack.
                        SettingsRoute.AppSettings -> AppSettingsPage(state, viewModel, desktopSections) { stack.add(it) }
                        SettingsRoute.Connection -> ConnectionPage(state, viewModel)
                        SettingsRoute.Routing -> RoutingPage(state, viewModel)
                        SettingsRoute.Logs -> LogsPage(state, viewModel)
                    }
                }
            }
        }
    }
}

/** 应用设置:语言、外观、平台分区、版本与检查更新,以及其余设置页的入口。 */
@Composable
private fun AppSettingsPage(state: UiState, viewModel: AppViewModel, desktopSections: @Composable () -> Unit, onOpen: (SettingsRoute) -> Unit) {
    // Language and appearance go through changeSettings like every other stored setting.
    SettingsSection(
        desc = "",
        items = listOf(
            {
                // Language names are shown in their own language, so they are not translated.
                ChoiceRow(
                    tr("语言"),
                    listOf(Language.System to tr("跟随系统"), Language.ZhHans to "中文", Language.English to "English"),
                    state.language,
                ) { v -> viewModel.changeSettings { it.copy(language = v) } }
            },
            {
                ChoiceRow(
                    tr("外观"),
                    listOf(Appearance.System to tr("跟随系统"), Appearance.Light to tr("浅色"), Appearance.Dark to tr("深色")),
                    state.appearance,
                ) { v -> viewModel.changeSettings { it.copy(appearance = v) } }
            },
        ),
    )
    // The platform's own sections render between the appearance card and the version card, with
    // the same 16 dp spacing as the other sections.
    desktopSections()
    // ActionRow translates its title itself, so these titles are passed as keys, while InfoRow
    // gets text already run through tr.
    SettingsSection(
        desc = "",
        items = listOf(
            { InfoRow(tr("当前版本"), state.appVersion) },
            { ActionRow(title = "检查更新", icon = "solar.refresh-circle", onClick = viewModel::checkForUpdate) },
        ),
    )
    // Each entry only calls onOpen with its route, which SettingsHost pushes onto the stack.
    SettingsSection(
        desc = "",
        items = listOf(
            { ActionRow(title = "连接选项", icon = "solar.plug-circle", onClick = { onOpen(SettingsRoute.Connection) }) },
            { ActionRow(title = "分流", icon = "solar.routing", onClick = { onOpen(SettingsRoute.Routing) }) },
            { ActionRow(title = "日志", icon = "solar.document-text", onClick = { onOpen(SettingsRoute.Logs) }) },
        ),
    )
}
