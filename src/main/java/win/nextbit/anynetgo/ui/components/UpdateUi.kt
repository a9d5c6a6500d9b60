package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import win.nextbit.anynetgo.shared.update.UpdateState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

private fun percent(progress: Float): String = "${(progress.coerceIn(0f, 1f) * 100).toInt()}%"

/**
 * 更新对话框,只对 [UpdateState.Available] 显示。[onDismiss] 为 null(强制更新或下载中)时没有“稍后”,
 * 也不能点外面关闭。
 */
@Composable
fun UpdateDialog(
    state: UpdateState,
    currentVersion: String,
    onOpenUrl: (String) -> Unit,
    onDismiss: (() -> Unit)?,
    canInstall: Boolean,
    downloading: Boolean,
    progress: Float,
    onInstall: () -> Unit,
    downloaded: Boolean,
    onRunInstaller: () -> Unit,
    onMinimize: () -> Unit,
) {
    if (state !is UpdateState.Available) return
    val t = LocalBrandTheme.current
    val primaryColors = ButtonDefaults.buttonColors(containerColor = t.primary)
    AlertDialog(
        onDismissRequest = { onDismiss?.invoke() },
        properties = DialogProperties(dismissOnBackPress = onDismiss != null, dismissOnClickOutside = onDismiss != null),
        title = { Text(tr("发现新版本") + " " + state.version) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(tr("当前版本") + " " + currentVersion, color = t.textSecondary, fontSize = 13.sp)
                if (state.notes.isNotBlank()) {
                    Text(
                        tr(state.notes),
                        color = t.textPrimary,
                        fontSize = 14.sp,
                        modifier = Modifier.heightIn(max = 220.dp).verticalScroll(rememberScrollState()),
                    )
                }
                if (downloading) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, color = t.primary, modifier = Modifier.weight(1f))
                        Text(percent(progress), color = t.textSecondary, fontSize = 13.sp)
                    }
                }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (downloading) TextButton(onClick = onMinimize) { Text(tr("最小化"), color = t.textSecondary) }
                when {
                    downloaded -> Button(onClick = onRunInstaller, colors = primaryColors) { Text(tr("安装"), color = Color.White) }
                    canInstall -> Button(onClick = onInstall, enabled = !downloading, colors = primaryColors) { Text(tr("下载并安装"), color = Color.White) }
                    else -> Button(onClick = { onOpenUrl(state.url) }, colors = primaryColors) { Text(tr("前往下载"), color = Color.White) }
                }
            }
        },
        dismissButton = onDismiss?.let { dismiss ->
            { TextButton(onClick = dismiss) { Text(tr("稍后"), color = t.textSecondary) } }
        },
    )
}

/** 更新对话框最小化后的小胶囊:下载中显示进度,否则提示已就绪;点击恢复对话框。 */
@Composable
fun UpdateProgressPillHost(downloading: Boolean, progress: Float, onRestore: () -> Unit) {
    Surface(onClick = onRestore, shape = RoundedCornerShape(50), color = LocalBrandTheme.current.primary, shadowElevation = 6.dp) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SolarIcon(name = "solar.download", size = 14.dp, tint = Color.White)
            Text(
                if (downloading) tr("正在下载更新") + " " + percent(progress) else tr("更新已就绪"),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/** 检查更新结果的提示文字;有新版本时由对话框负责,返回 null。 */
@Composable
fun updateToastMessage(state: UpdateState, appVersion: String): String? = when (state) {
    UpdateState.UpToDate -> tr("已是最新版本") + " " + appVersion
    UpdateState.Unknown -> tr("检查更新失败")
    is UpdateState.Available -> null
}
