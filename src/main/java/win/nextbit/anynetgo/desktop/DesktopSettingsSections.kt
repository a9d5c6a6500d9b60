/*
 * Adds the desktop-only parts of the settings screen: a graphics performance picker and the proxy
 * residue section. The picker reads the saved renderer choice from RenderGate once, holds it in
 * local state, and on every click writes the new value through RenderGate before moving the
 * highlight, so the file and the chips agree.
 */
package win.nextbit.anynetgo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.screens.settings.SettingsSection
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/** 设置页里桌面端独有的分区:图形性能与系统代理残余。 */
@Composable
fun DesktopSettingsSections() {
    GraphicsPerformanceSection()
    DesktopProxyResidueSection()
}

/** 图形性能:自动 / 高(显卡)/ 低(软件渲染),写入 render.conf,下次启动生效。 */
@Composable
private fun GraphicsPerformanceSection() {
    // Read once when this enters composition; a value written elsewhere while it is shown is not
    // picked up.
    var choice by remember { mutableStateOf(RenderGate.readConf()) }
    SettingsSection(
        desc = "「图形性能」在下次启动时生效。选「低」改用软件渲染,可解决个别显卡上窗口不显示的问题。",
        items = listOf {
            Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(tr("图形性能"), Modifier.padding(top = 6.dp), color = LocalBrandTheme.current.textPrimary)
                // Stored values are auto, gpu and software, while the labels pass through tr; a
                // stored value outside these three leaves no chip selected.
                listOf("auto" to "自动", "gpu" to "高", "software" to "低").forEach { (value, label) ->
                    FilterChip(
                        selected = choice == value,
                        onClick = {
                            RenderGate.writeConf(value)
                            choice = value
                        },
                        label = { Text(tr(label)) },
                    )
                }
            }
        },
    )
}
