/*
 * Building blocks for the sign-in screens: a top bar with an optional back action and a fixed
 * settings action, and a full-width themed text field. Both read their colors from
 * LocalBrandTheme, so they follow the current brand theme. The field routes both the hardware
 * Enter key and the keyboard's Done action to the same onSubmit.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/** 登录区顶栏:[onBack] 非 null 时左侧显示返回,右端固定为设置。 */
@Composable
fun AuthTopBar(onBack: (() -> Unit)?, onOpenSettings: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without onBack the button is simply omitted, and the spacer still keeps settings at the
        // right end.
        if (onBack != null) IconTextButton("solar.arrow-left", tr("返回"), onBack)
        // The weighted spacer takes all leftover width, pushing the settings button to the far
        // edge.
        Spacer(Modifier.weight(1f))
        IconTextButton("solar.settings", tr("设置"), onOpenSettings)
    }
}

/** 图标 + 文字的文本按钮;图标只是占位形状,所以文字不可省。 */
@Composable
private fun IconTextButton(icon: String, text: String, onClick: () -> Unit) {
    val t = LocalBrandTheme.current
    // TextButton provides the click target; the row inside places the icon, then the label after a
    // 6 dp gap.
    TextButton(onClick = onClick) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            SolarIcon(name = icon, size = 16.dp, tint = t.textSecondary)
            Text(text, color = t.textSecondary, fontSize = 13.sp)
        }
    }
}

/**
 * 单行输入框(占满宽度):[label] 由调用方翻译好;[isSecure] 时掩码显示;
 * 回车或输入法“完成”调用 [onSubmit]。
 */
@Composable
fun ThemedField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: String,
    isSecure: Boolean = false,
    onSubmit: () -> Unit,
) {
    val t = LocalBrandTheme.current
    // Secure mode both masks the text and asks for a password keyboard. Every mode requests the
    // Done action, whose handler calls onSubmit. The container uses the theme surface in both
    // focus states, and the unfocused border is textSecondary at 40% alpha.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        // Desktop has no IME action key, so Enter is caught here before the field sees it.
        modifier = Modifier.fillMaxWidth().onPreviewKeyEvent { e ->
            if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
                onSubmit()
                true
            } else false
        },
        label = { Text(label) },
        leadingIcon = { SolarIcon(name = icon, size = 18.dp, tint = t.textSecondary) },
        singleLine = true,
        visualTransformation = if (isSecure) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isSecure) KeyboardType.Password else KeyboardType.Text,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onSubmit() }),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = t.textPrimary,
            unfocusedTextColor = t.textPrimary,
            focusedBorderColor = t.primary,
            unfocusedBorderColor = t.textSecondary.copy(alpha = 0.4f),
            focusedLabelColor = t.primary,
            unfocusedLabelColor = t.textSecondary,
            cursorColor = t.primary,
            focusedContainerColor = t.surface,
            unfocusedContainerColor = t.surface,
        ),
    )
}
