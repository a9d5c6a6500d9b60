package win.nextbit.anynetgo.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.plugin.PluginPage
import win.nextbit.anynetgo.shared.presentation.RoutingMode
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

private val CONNECTED_GREEN = Color(0xFF22A06B)

/** 字节数的易读形式(1024 进位):512 B、1.2 MB。 */
internal fun formatBytes(n: Long): String {
    if (n < 1024) return "$n B"
    val units = listOf("KB", "MB", "GB", "TB")
    var v = n / 1024.0
    var i = 0
    while (v >= 1024 && i < units.lastIndex) {
        v /= 1024
        i++
    }
    return String.format(Locale.ROOT, "%.1f %s", v, units[i])
}

// HH:MM:SS; hours keep counting past 99.
private fun formatDuration(seconds: Long): String =
    String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)

/**
 * 仪表盘:连接按钮与状态、实时速率与累计、当前节点、分流模式胶囊(旁边是宿主给的 [modeSlot]),
 * 以及运营方配置了公告页时的公告入口。
 */
@Composable
fun DashboardView(
    state: UiState,
    onToggleConnect: () -> Unit,
    onCycleRoutingMode: () -> Unit,
    onSelectSection: (Int) -> Unit,
    modeSlot: @Composable () -> Unit,
    onOpenNews: (PluginPage) -> Unit,
) {
    val t = LocalBrandTheme.current
    Column(
        Modifier.fillMaxSize().background(t.background).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        state.branding?.newsPage?.let { page ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // The title is set by the operator, so it is not translated; the red dot marks unread notices.
                Pill("solar.bell", page.title.ifBlank { tr("公告") }, t.surface, t.textPrimary, { onOpenNews(page) }, t.danger.takeIf { state.unreadNotices })
            }
        }
        ConnectButton(state.tunnel, onToggleConnect)
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val status = when (state.tunnel) {
                TunnelStatus.Off -> "未连接"
                TunnelStatus.Connecting -> "连接中…"
                TunnelStatus.On -> "已连接"
                TunnelStatus.Disconnecting -> "断开中…"
            }
            Text(tr(status), color = t.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            if (state.tunnel == TunnelStatus.On) {
                Text(formatDuration(state.connectedSeconds), color = t.textSecondary, fontSize = 14.sp)
            }
        }
        Column(Modifier.widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // A missing snapshot (not connected yet) reads as zero.
                SpeedCard("上传", "solar.arrow-up", state.traffic?.uplink ?: 0, state.traffic?.uplinkTotal ?: 0, Modifier.weight(1f))
                SpeedCard("下载", "solar.arrow-down", state.traffic?.downlink ?: 0, state.traffic?.downlinkTotal ?: 0, Modifier.weight(1f))
            }
            NodeCard(state) { onSelectSection(1) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                val mode = when (state.routingMode) {
                    RoutingMode.Rule -> "规则"
                    RoutingMode.Global -> "全局"
                    RoutingMode.Direct -> "直连"
                }
                // Each click asks the view model for the next mode.
                Pill("solar.routing", tr(mode), t.primary.copy(alpha = 0.14f), t.primary, onCycleRoutingMode)
                modeSlot()
            }
        }
    }
}

// The round connect button; colour and label follow the tunnel state, and every click goes to onToggle.
@Composable
private fun ConnectButton(tunnel: TunnelStatus, onToggle: () -> Unit) {
    val t = LocalBrandTheme.current
    val (label, color) = when (tunnel) {
        TunnelStatus.Off -> "连接" to t.primary
        TunnelStatus.Connecting -> "连接中…" to t.primary.copy(alpha = 0.55f)
        TunnelStatus.On -> "断开" to CONNECTED_GREEN
        TunnelStatus.Disconnecting -> "断开中…" to CONNECTED_GREEN.copy(alpha = 0.55f)
    }
    Box(
        Modifier.size(164.dp).clip(CircleShape).background(color).clickable(onClick = onToggle).testTag("connect-button"),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SolarIcon(name = "solar.power", size = 40.dp, tint = Color.White)
            Text(tr(label), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun SpeedCard(label: String, icon: String, perSecond: Long, total: Long, modifier: Modifier) {
    val t = LocalBrandTheme.current
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(t.surface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            SolarIcon(name = icon, size = 14.dp, tint = t.primary)
            Text(tr(label), color = t.textSecondary, fontSize = 12.sp)
        }
        Text(formatBytes(perSecond) + "/s", color = t.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(tr("累计 %s").format(formatBytes(total)), color = t.textSecondary, fontSize = 12.sp)
    }
}

// The selected node; clicking it switches the shell to the node section.
@Composable
private fun NodeCard(state: UiState, onClick: () -> Unit) {
    val t = LocalBrandTheme.current
    val name = when (val tag = state.selectedNodeTag) {
        null -> tr("未选择")
        state.autoNodeTag -> tr("自动选择")
        else -> tag
    }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(t.surface).clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SolarIcon(name = "solar.server", size = 20.dp, tint = t.primary)
        Column(Modifier.weight(1f)) {
            Text(tr("当前节点"), color = t.textSecondary, fontSize = 12.sp)
            Text(name, color = t.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        SolarIcon(name = "solar.alt-arrow-right", size = 12.dp, tint = t.textSecondary)
    }
}

// A rounded clickable pill: icon, label and an optional trailing dot.
@Composable
private fun Pill(icon: String, label: String, fill: Color, textColor: Color, onClick: () -> Unit, dot: Color? = null) {
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(fill).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SolarIcon(name = icon, size = 16.dp, tint = LocalBrandTheme.current.primary)
        Text(label, color = textColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        if (dot != null) Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
    }
}
