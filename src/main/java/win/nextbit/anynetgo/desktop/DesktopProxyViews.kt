/*
 * Provides two desktop proxy widgets: a two-state chip that flips between system proxy and TUN
 * mode, and a settings section whose button calls the platform's clearProxy and then confirms in a
 * dialog. The chip holds no state of its own: the caller owns the mode and must change it inside
 * onToggle, then pass the new value back as systemProxy. The section keeps only a local showDone
 * flag, so the confirmation is not remembered once it leaves the screen.
 */
package win.nextbit.anynetgo.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.components.FlapChip
import win.nextbit.anynetgo.ui.screens.settings.ActionRow
import win.nextbit.anynetgo.ui.screens.settings.SettingsSection

/**
 * Chip tint while system proxy mode is selected.
 */
private val PROXY_BLUE = Color(0xFF0A84FF)

/**
 * Chip tint while TUN mode is selected.
 */
private val TUN_GREEN = Color(0xFF34C759)

/** 代理模式胶囊：系统代理 / TUN（蓝/绿）。 */
@Composable
fun ProxyModeChip(
    systemProxy: Boolean,
    onToggle: () -> Unit,
) {
    // Items run true then false, so system proxy is listed first; onChange ignores the picked
    // value and only calls onToggle, which works because there are exactly two modes.
    FlapChip(
        value = systemProxy,
        items = listOf(true, false),
        label = { if (it) "系统代理" else "TUN" },
        icon = { if (it) "solar.socket" else "solar.ufo-2" },
        tint = { if (it) PROXY_BLUE else TUN_GREEN },
        labelColor = { Color.White },
        onChange = { onToggle() },
    )
}

/** 系统代理异常残留后的手动清除入口(Settings 分区按钮触发)。 */
@Composable
fun DesktopProxyResidueSection() {
    // remember keeps the flag across recompositions only; leaving the composition drops it.
    var showDone by remember { mutableStateOf(false) }
    SettingsSection(
        desc = "系统代理在断开 / 退出时通常会自动清理。若异常残留导致无法上网,可在此手动清除。",
        items = buildList<@Composable () -> Unit> {
            add {
                ActionRow(
                    title = "清除系统代理残余",
                    icon = "solar.refresh-circle",
                    onClick = {
                        currentPlatform.systemProxy.clearProxy()
                        showDone = true
                    },
                )
            }
        },
    )
    // Shown only after clearProxy returns without throwing; dismissing or pressing the button both
    // reset showDone so the dialog can appear again.
    if (showDone) {
        // Clicking outside and pressing the confirm button do the same thing: both only hide the
        // dialog.
        AlertDialog(
            onDismissRequest = { showDone = false },
            title = { Text("已清除") },
            text = {
                Text(
                    "系统代理设置已复位。下次连接开始系统代理时，会以当前系统代理 默认值 为基准保存。",
                    fontSize = 13.sp,
                )
            },
            confirmButton = {
                TextButton(onClick = { showDone = false }) { Text("好") }
            },
        )
    }
}
