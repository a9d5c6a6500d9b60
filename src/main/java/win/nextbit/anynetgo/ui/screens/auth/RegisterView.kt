package win.nextbit.anynetgo.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.components.ThemedField
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/** 注册:邮箱、邮箱验证码、密码与选填的邀请码;邮箱已注册时弹窗引导去登录。 */
@Composable
fun RegisterView(
    state: UiState,
    onEmailChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onInviteChange: (String) -> Unit,
    onSendCode: () -> Unit,
    onRegister: () -> Unit,
    onToLogin: () -> Unit,
    onDismissRegistered: () -> Unit,
    onGoLoginFromRegistered: () -> Unit,
    onBackToCode: () -> Unit,
) {
    val theme = LocalBrandTheme.current
    val canSubmit = state.regEmail.isNotEmpty() && state.regEmailCode.isNotEmpty() && state.regPassword.isNotEmpty() && !state.isWorking
    // Enter in any field submits only when the button would be enabled.
    val onSubmit = { if (canSubmit) onRegister() }
    AuthFormFrame(tr("注册")) {
        ThemedField(state.regEmail, onEmailChange, tr("邮箱"), "solar.letter", onSubmit = onSubmit)
        EmailCodeRow(state.regEmailCode, onCodeChange, state.regEmail.isNotBlank(), onSendCode, onSubmit)
        ThemedField(state.regPassword, onPasswordChange, tr("密码"), "solar.lock-keyhole", isSecure = true, onSubmit = onSubmit)
        ThemedField(state.regInvite, onInviteChange, tr("邀请码(选填)"), "solar.ticket", onSubmit = onSubmit)
        Button(
            onClick = onRegister,
            enabled = canSubmit,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = theme.primary),
        ) {
            Text(tr(if (state.isWorking) "注册中…" else "注册"), color = Color.White)
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onToLogin) { Text(tr("已有账号?去登录"), color = theme.primary, fontSize = 13.sp) }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onBackToCode) { Text(tr("返回"), color = theme.primary, fontSize = 13.sp) }
        }
    }
    if (state.emailRegistered) {
        AlertDialog(
            onDismissRequest = onDismissRegistered,
            title = { Text(tr("该邮箱已注册")) },
            confirmButton = { TextButton(onClick = onGoLoginFromRegistered) { Text(tr("去登录"), color = theme.primary) } },
            dismissButton = { TextButton(onClick = onDismissRegistered) { Text(tr("取消"), color = theme.textSecondary) } },
        )
    }
}

// Register and Forgot fill their whole area themselves: a 300dp form centred in it, with a title on top.
// The form scrolls when the window is shorter than it.
@Composable
internal fun AuthFormFrame(title: String, content: @Composable ColumnScope.() -> Unit) {
    val theme = LocalBrandTheme.current
    Box(Modifier.fillMaxSize().background(theme.background), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(300.dp).verticalScroll(rememberScrollState()).padding(vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(title, color = theme.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

// The email-code field with its send button; the button is enabled by [canSend].
@Composable
internal fun EmailCodeRow(code: String, onCodeChange: (String) -> Unit, canSend: Boolean, onSendCode: () -> Unit, onSubmit: () -> Unit) {
    val theme = LocalBrandTheme.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // ThemedField takes no modifier, so the weighted box gives it the width left by the button.
        Box(Modifier.weight(1f)) { ThemedField(code, onCodeChange, tr("邮箱验证码"), "solar.shield-keyhole", onSubmit = onSubmit) }
        OutlinedButton(onClick = onSendCode, enabled = canSend) { Text(tr("发送验证码"), color = if (canSend) theme.primary else theme.textSecondary, fontSize = 13.sp) }
    }
}
