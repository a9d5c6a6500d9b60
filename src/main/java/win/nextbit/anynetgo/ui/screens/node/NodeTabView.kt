/*
 * Draws the node tab: a header whose two buttons only forward to onProbeNode and onRefreshNodes,
 * an optional progress bar, and a scrolling list of NodeRow entries built from UiState. Each row
 * looks up its selection and latency by the node's tag in state.selectedNodeTag and
 * state.latencies. A tap passes that same tag back through onSelectNode. The automatic entry comes
 * first, using autoNodeTag as its tag and a translated title in place of the tag.
 */
package win.nextbit.anynetgo.ui.screens.node

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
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
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/**
 * Latency colours used by NodeRow: FAST_GREEN below 200 ms, SLOW_ORANGE from 200 up to 499 ms.
 */
private val FAST_GREEN = Color(0xFF22A06B)
private val SLOW_ORANGE = Color(0xFFF29D38)

/** 节点页:测速、刷新,自动节点在前,其后是各节点及其标签与延迟;当前所选的一行高亮并打勾。 */
@Composable
fun NodeTabView(
    state: UiState,
    onSelectNode: (String) -> Unit,
    onProbeNode: () -> Unit,
    onRefreshNodes: () -> Unit,
) {
    val t = LocalBrandTheme.current
    Column(Modifier.fillMaxSize().background(t.background).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr("节点"), color = t.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            OutlinedButton(onClick = onProbeNode) { Text(tr("测速"), color = t.primary, fontSize = 13.sp) }
            OutlinedButton(onClick = onRefreshNodes) { Text(tr("刷新"), color = t.primary, fontSize = 13.sp) }
        }
        // The bar sits above the list while nodesLoading is true; the list is still drawn from
        // state.nodes in the meantime.
        if (state.nodesLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = t.primary)
        // weight(1f) gives the list whatever height the header and optional bar leave, so only the
        // list scrolls.
        LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // When autoNodeTag is null there is no automatic row at all; otherwise that row gets
            // no labels and is selected when its tag equals selectedNodeTag.
            state.autoNodeTag?.let { auto ->
                item { NodeRow(auto, tr("自动选择"), emptyList(), state.latencies[auto], state.selectedNodeTag == auto, onSelectNode) }
            }
            items(state.nodes) { node ->
                // Tags without a label from the gateway are shown as they are.
                val labels = node.tags.map { state.nodeTagLabels[it] ?: it }
                // The tag serves both as the row's identity for selection and latency and as its
                // visible title.
                NodeRow(node.tag, node.tag, labels, state.latencies[node.tag], state.selectedNodeTag == node.tag, onSelectNode)
            }
        }
    }
}

@Composable
private fun NodeRow(tag: String, title: String, labels: List<String>, latency: Int?, selected: Boolean, onSelect: (String) -> Unit) {
    val t = LocalBrandTheme.current
    // testTag "node-<tag>" gives each row a handle for UI tests; clip comes before background and
    // clickable so both the fill and the ripple stay inside the rounded corners.
    Row(
        Modifier.fillMaxWidth().testTag("node-$tag").clip(RoundedCornerShape(12.dp))
            .background(if (selected) t.primary.copy(alpha = 0.14f) else t.surface)
            .clickable { onSelect(tag) }.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // This column absorbs the leftover width, so a long title ellipsizes instead of pushing
        // the latency and check icon off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                title, color = if (selected) t.primary else t.textPrimary, fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Labels are joined with a middle dot, e.g. ["US", "Fast"] → "US · Fast"; the line is
            // left out when the list is empty, as for the automatic row.
            if (labels.isNotEmpty()) Text(labels.joinToString(" · "), color = t.textSecondary, fontSize = 12.sp, maxLines = 1)
        }
        // A missing or negative latency means not measured or unreachable.
        if (latency == null || latency < 0) {
            Text("—", color = t.textSecondary, fontSize = 13.sp)
        } else {
            // The bands use strict upper bounds: 150 → green, 200 → orange, 499 → orange, and 500
            // or more → the theme's danger colour.
            val color = when {
                latency < 200 -> FAST_GREEN
                latency < 500 -> SLOW_ORANGE
                else -> t.danger
            }
            Text("$latency ms", color = color, fontSize = 13.sp)
        }
        // Only the selected row gets the check icon, along with its tinted background and semibold
        // title.
        if (selected) SolarIcon(name = "solar.check-circle", size = 18.dp, tint = t.primary)
    }
}
