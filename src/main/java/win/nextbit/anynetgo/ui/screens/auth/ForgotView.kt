package win.nextbit.anynetgo.ui.screens.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.components.ThemedField
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/** 找回密码:邮箱、邮箱验证码与新密码。 */
@Composable
fun ForgotView(
    state: UiState,
    onEmailChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSendCode: () -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
) {
    val theme = LocalBrandTheme.current
    val canSubmit = state.fgEmail.isNotEmpty() && state.fgEmailCode.isNotEmpty() && state.fgPassword.isNotEmpty() && !state.isWorking
    // Same condition as the button, so Enter and the button always agree.
    val submit = { if (canSubmit) onSubmit() }
    AuthFormFrame(tr("找回密码")) {
        ThemedField(state.fgEmail, onEmailChange, tr("邮箱"), "solar.letter", onSubmit = submit)
        EmailCodeRow(state.fgEmailCode, onCodeChange, state.fgEmail.isNotBlank(), onSendCode, submit)
        ThemedField(state.fgPassword, onPasswordChange, tr("新密码"), "solar.lock-keyhole", isSecure = true, onSubmit = submit)
        Button(
            onClick = onSubmit,
            enabled = canSubmit,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = theme.primary),
        ) {
            Text(tr("重置密码"), color = Color.White)
        }
        TextButton(onClick = onBack) { Text(tr("返回登录"), color = theme.primary, fontSize = 13.sp) }
    }
}
