/*
 * Shows the traffic record screen: one highlighted line with the current connection's upload and
 * download totals, then one line per recorded day, or an empty-state text when there are no days.
 * The record and the clear action belong to the caller. This view only keeps whether the confirm
 * dialog is open. The clear button sets that flag, and only the dialog's confirm button calls
 * onClearTrafficRecord. Every row is drawn by TrafficLine, and formatBytes formats the byte
 * counts.
 */
package win.nextbit.anynetgo.ui.screens.traffic

import androidx.compose.foundation.background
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.screens.dashboard.formatBytes
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/** 流量记录:本次连接的累计,以及按天记下的上传与下载;清除前先确认。 */
@Composable
fun TrafficRecordView(state: UiState, onClearTrafficRecord: () -> Unit) {
    val t = LocalBrandTheme.current
    // Only the confirm dialog's visibility lives here; the record itself is view model state.
    var confirmClear by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(t.background).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("流量记录"), color = t.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // The button is disabled while there are no days, so the dialog cannot open on an
            // empty record. Its text colour below follows the same check, so it turns grey when
            // disabled.
            OutlinedButton(onClick = { confirmClear = true }, enabled = state.trafficRecord.isNotEmpty()) {
                Text(tr("清除记录"), color = if (state.trafficRecord.isNotEmpty()) t.danger else t.textSecondary, fontSize = 13.sp)
            }
        }
        // The running session; a missing snapshot reads as zero.
        TrafficLine(tr("本次连接"), state.traffic?.uplinkTotal ?: 0, state.traffic?.downlinkTotal ?: 0, emphasised = true)
        // Only the day list counts as records. The session line above is shown even when the list
        // is empty and no traffic snapshot exists yet, in which case it reads 0 and 0.
        if (state.trafficRecord.isEmpty()) {
            Text(tr("暂无记录"), color = t.textSecondary, fontSize = 14.sp, modifier = Modifier.padding(top = 24.dp).align(Alignment.CenterHorizontally))
        } else {
            // weight(1f) gives the list the height left over in the Column, so a long run of days
            // scrolls inside the screen. Rows are keyed by position, in the order the list already
            // has.
            LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(state.trafficRecord) { day -> TrafficLine(day.date, day.uplink, day.downlink, emphasised = false) }
            }
        }
    }
    // The dialog sits outside the Column because AlertDialog opens in its own window. Every exit
    // path clears confirmClear, and confirm does so before calling onClearTrafficRecord.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text(tr("清除记录")) },
            text = { Text(tr("确定清除全部流量记录?")) },
            confirmButton = {
                TextButton(onClick = { confirmClear = false; onClearTrafficRecord() }) { Text(tr("清除"), color = t.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text(tr("取消"), color = t.textSecondary) } },
        )
    }
}

/**
 * Draws one labelled row. The emphasised form uses a tinted background and a semi-bold title for
 * the session line; day rows use the plain surface colour. The weighted title takes the free width
 * and pushes the two amounts to the right edge.
 */
@Composable
private fun TrafficLine(title: String, up: Long, down: Long, emphasised: Boolean) {
    val t = LocalBrandTheme.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (emphasised) t.primary.copy(alpha = 0.12f) else t.surface)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(title, color = t.textPrimary, fontSize = 14.sp, fontWeight = if (emphasised) FontWeight.SemiBold else FontWeight.Normal, modifier = Modifier.weight(1f))
        // The translated templates must keep a single %s, because String.format puts the formatted
        // byte count in its place.
        Text(tr("上传 %s").format(formatBytes(up)), color = t.textSecondary, fontSize = 13.sp)
        Text(tr("下载 %s").format(formatBytes(down)), color = t.textSecondary, fontSize = 13.sp)
    }
}
