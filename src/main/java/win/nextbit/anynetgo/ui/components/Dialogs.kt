/*
 * Two modal dialogs built on AlertDialog. ReachabilityDialog renders the per-site probe results
 * held in UiState and keeps only the typed address as local state. RegionDownloadDialog offers
 * three ways forward when a region's routing rule set is absent. Neither runs a probe or a
 * download itself; every action goes back to the caller as a callback.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.net.SiteReachability
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/**
 * Same color literal as the Success kind in toastColors.
 */
private val REACHABLE_GREEN = Color(0xFF1E9E5A)

/** 网站连通性:列出 state.siteProbes 的结果,可输入站点单独检测,或全部检测。 */
@Composable
fun ReachabilityDialog(state: UiState, onProbeSite: (String) -> Unit, onProbeAll: () -> Unit, onClose: () -> Unit) {
    val t = LocalBrandTheme.current
    // Kept across recompositions but cleared when the dialog leaves composition.
    var host by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(tr("网站连通性")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The result list scrolls within a 260 dp cap, so many probes do not push the
                // input and buttons off the dialog.
                Column(Modifier.heightIn(max = 260.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    state.siteProbes.forEach { probe ->
                        val (text, color) = when (val o = probe.outcome) {
                            // A null outcome means the probe has not finished, shown as an
                            // ellipsis.
                            null -> "…" to t.textSecondary
                            is SiteReachability.Outcome.Reachable -> "${o.ms} ms" to REACHABLE_GREEN
                            is SiteReachability.Outcome.Unreachable -> tr("无法访问") to t.danger
                        }
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // The host takes the remaining width and is ellipsized, so the result
                            // on the right always stays visible.
                            Text(probe.host, color = t.textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                            Text(text, color = color, fontSize = 14.sp)
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(value = host, onValueChange = { host = it }, singleLine = true, label = { Text(tr("网址")) }, modifier = Modifier.weight(1f))
                    // Disabled for blank input; the text is passed as typed, without trimming.
                    Button(onClick = { onProbeSite(host) }, enabled = host.isNotBlank(), colors = ButtonDefaults.buttonColors(containerColor = t.primary)) {
                        Text(tr("检测"), color = Color.White)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onProbeAll) { Text(tr("全部检测"), color = t.primary) } },
        dismissButton = { TextButton(onClick = onClose) { Text(tr("关闭"), color = t.textSecondary) } },
    )
}

/** 缺少 [regionCode] 地区的规则集时询问:下载后连接、直接连接,或去分流设置。 */
@Composable
fun RegionDownloadDialog(
    regionCode: String,
    onConfirm: () -> Unit,
    onDecline: () -> Unit,
    onOpenRouting: () -> Unit,
    onDismiss: () -> Unit,
) {
    val t = LocalBrandTheme.current
    // Back or an outside tap calls onDismiss, which is separate from onDecline. The template
    // string goes through tr, then %s is filled with the upper-cased code, e.g. "us" shows as
    // "US".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("缺少地区规则集")) },
        text = { Text(tr("本机没有 %s 地区的分流规则集。").format(regionCode.uppercase()), fontSize = 14.sp) },
        confirmButton = {
            Button(onClick = onConfirm, colors = ButtonDefaults.buttonColors(containerColor = t.primary)) {
                Text(tr("下载后连接"), color = Color.White)
            }
        },
        dismissButton = {
            Row {
                // Routing settings and direct connection share the dismiss slot, leaving the
                // primary button for download-then-connect.
                TextButton(onClick = onOpenRouting) { Text(tr("分流设置"), color = t.primary) }
                TextButton(onClick = onDecline) { Text(tr("直接连接"), color = t.textSecondary) }
            }
        },
    )
}
