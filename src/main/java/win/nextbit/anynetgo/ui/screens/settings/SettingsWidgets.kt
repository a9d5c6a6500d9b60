package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/** 设置分区:一张卡片里的若干行(行间分隔线),卡片下方是说明文字。[desc] 为文案键,空则不显示。 */
@Composable
fun SettingsSection(desc: String, items: List<@Composable () -> Unit>) {
    val t = LocalBrandTheme.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // clip comes before background so the card fill and the rows' ripples stay rounded.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(t.surface)) {
            items.forEachIndexed { index, item ->
                if (index > 0) HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = t.textSecondary.copy(alpha = 0.25f))
                item()
            }
        }
        if (desc.isNotEmpty()) {
            Text(tr(desc), color = t.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp))
        }
    }
}

/** 可点的一行:图标、文案([title] 为文案键)与右侧的箭头。 */
@Composable
fun ActionRow(title: String, icon: String, onClick: () -> Unit) {
    val t = LocalBrandTheme.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SolarIcon(name = icon, size = 20.dp, tint = t.primary)
        Text(tr(title), color = t.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // Chevron placeholder: the row is already labelled, so the shape needs no word of its own.
        SolarIcon(name = "solar.alt-arrow-right", size = 12.dp, tint = t.textSecondary)
    }
}
