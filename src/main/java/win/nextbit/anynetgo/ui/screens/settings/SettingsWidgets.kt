/*
 * Supplies the building blocks every settings page uses. SettingsSection stacks row lambdas into
 * one rounded card with dividers, and the row composables fill it with switches, choice chips,
 * text fields, read-only info and buttons. All take colours from LocalBrandTheme and report
 * changes only through callbacks, holding no saved values; NumberFieldRow alone keeps a local text
 * draft. SettingsSection and ActionRow translate their text keys, while the other rows show text
 * exactly as given.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.components.ThemedField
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
            // A divider precedes every item except the first, so three rows get two dividers, each
            // indented 16 dp to line up with the row text.
            items.forEachIndexed { index, item ->
                if (index > 0) HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = t.textSecondary.copy(alpha = 0.25f))
                item()
            }
        }
        // desc goes through tr here, so callers pass the untranslated key, and an empty key adds
        // no text.
        if (desc.isNotEmpty()) {
            Text(tr(desc), color = t.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp))
        }
    }
}

/** 可点的一行:图标、文案([title] 为文案键)与右侧的箭头。 */
@Composable
fun ActionRow(title: String, icon: String, onClick: () -> Unit) {
    val t = LocalBrandTheme.current
    // clickable before padding makes the whole padded row the touch target.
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

// The rows below take text the caller has already translated, since some of it (tags, codes, values) is no key.

/** 带开关的一行:整行可点,[title] 由调用方翻译好。 */
@Composable
fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val t = LocalBrandTheme.current
    // toggleable with Role.Switch makes the whole row one switch for clicks and accessibility,
    // passing the new value to onChange.
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = t.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // The row handles the click, so the switch itself only shows the state.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** 单选一行:标题下是一排选项胶囊;[options] 为值与翻译好的文字。 */
@Composable
fun <T> ChoiceRow(title: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    val t = LocalBrandTheme.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = t.textPrimary, fontSize = 14.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is selected when its value equals selected, so a selected value that matches
            // no option highlights nothing; clicking the current chip calls onSelect again with
            // the same value, and FlowRow wraps chips onto further lines.
            options.forEach { (value, label) ->
                FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label, fontSize = 13.sp) })
            }
        }
    }
}

/** 带标签的输入框一行;[action] 非 null 时放在输入框右侧(多为一个按钮)。 */
@Composable
fun FieldRow(
    label: String,
    value: String,
    icon: String,
    onChange: (String) -> Unit,
    isSecure: Boolean = false,
    action: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // onSubmit does nothing, so drafts are only committed by the callers' own buttons or
        // onChange.
        Box(Modifier.weight(1f)) { ThemedField(value, onChange, label, icon, isSecure = isSecure, onSubmit = {}) }
        // The action sits outside the weighted Box, keeping its natural width while the field
        // takes the rest.
        action?.invoke()
    }
}

/** 数字输入框一行:非数字的输入不予理会;编辑中可以清空。 */
@Composable
fun NumberFieldRow(label: String, value: Int, icon: String, onChange: (Int) -> Unit) {
    // The draft is re-seeded from value whenever value changes, e.g. after onChange stores a new
    // number.
    var text by remember(value) { mutableStateOf(value.toString()) }
    FieldRow(label, text, icon, { t ->
        val n = t.toIntOrNull()?.takeIf { it >= 0 }
        // Clearing changes only the draft, and the stored value stays until a valid number is
        // typed; "007" stays as typed while onChange receives 7.
        if (t.isEmpty() || n != null) text = t
        n?.let(onChange)
    })
}

/** 只读的一行:标题、下方的说明,右侧可放按钮。 */
@Composable
fun InfoRow(title: String, detail: String, trailing: @Composable RowScope.() -> Unit = {}) {
    val t = LocalBrandTheme.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = t.textPrimary, fontSize = 14.sp)
            // An empty detail is not drawn, so the row shrinks to its title.
            if (detail.isNotEmpty()) Text(detail, color = t.textSecondary, fontSize = 12.sp)
        }
        trailing()
    }
}

/** 靠右的一排按钮。 */
@Composable
fun ButtonsRow(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** 行内的小按钮;[danger] 时文字为警示色。 */
@Composable
fun RowButton(text: String, onClick: () -> Unit, enabled: Boolean = true, danger: Boolean = false) {
    val t = LocalBrandTheme.current
    OutlinedButton(onClick = onClick, enabled = enabled) {
        // Disabled text always takes the secondary colour, even for a danger button.
        Text(text, color = if (!enabled) t.textSecondary else if (danger) t.danger else t.primary, fontSize = 13.sp)
    }
}
