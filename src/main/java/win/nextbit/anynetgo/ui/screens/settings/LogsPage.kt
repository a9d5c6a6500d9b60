/*
 * Shows the logs page in two stages decided by state.logUnlocked. First comes a password form that
 * hands the typed text to viewModel.unlockLogs. After unlocking come the recording switch, the
 * level choice and a fixed-height log viewer. Nothing here checks the password; the page changes
 * only when the view model reports the unlock through UiState.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/** 日志:先以密码解锁;解锁后可开关记录、选级别,并查看日志(最新的在最下)。 */
@Composable
internal fun LogsPage(state: UiState, viewModel: AppViewModel) {
    val t = LocalBrandTheme.current
    if (!state.logUnlocked) {
        // Only the password draft lives here; the check is the view model's.
        var password by remember { mutableStateOf("") }
        SettingsSection(
            desc = "日志仅供排查问题,输入密码后查看。",
            items = listOf {
                FieldRow(tr("密码"), password, "solar.lock-keyhole", { password = it }, isSecure = true) {
                    RowButton(tr("解锁"), { viewModel.unlockLogs(password) }, enabled = password.isNotEmpty())
                }
            },
        )
        // Returning early leaves the controls and the viewer out entirely while locked.
        return
    }
    SettingsSection(
        desc = "",
        items = listOf(
            { SwitchRow(tr("记录日志"), state.logRunning) { v -> viewModel.changeSettings { it.copy(logRunning = v) } } },
            {
                // Levels are stored as these lowercase strings; a logLevel outside this list
                // leaves every chip unselected.
                val levels = listOf("debug" to tr("调试"), "info" to tr("信息"), "warn" to tr("警告"), "error" to tr("错误"))
                ChoiceRow(tr("日志级别"), levels, state.logLevel) { v -> viewModel.changeSettings { it.copy(logLevel = v) } }
            },
        ),
    )
    // A fixed height, because the page around it already scrolls.
    Box(Modifier.fillMaxWidth().height(420.dp).clip(RoundedCornerShape(12.dp)).background(t.surface)) {
        // An empty list shows a centred placeholder instead of the LazyColumn.
        if (state.logs.isEmpty()) {
            Text(tr("暂无日志"), color = t.textSecondary, fontSize = 13.sp, modifier = Modifier.align(Alignment.Center))
        } else {
            // Reversed layout over the reversed list keeps the newest line at the bottom and the view pinned there.
            LazyColumn(Modifier.fillMaxWidth().padding(12.dp), reverseLayout = true) {
                items(state.logs.asReversed()) { line ->
                    Text(line, color = t.textPrimary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}
