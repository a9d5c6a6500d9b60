package win.nextbit.anynetgo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.components.ThemedField
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

// ───────────────────────── 凭据 ─────────────────────────

@Composable
private fun CredentialsStep(state: UiState, viewModel: AppViewModel) {
    val theme = LocalBrandTheme.current
    // A field holding only spaces still counts as filled, since only emptiness is checked.
    val canSubmit = state.username.isNotEmpty() && state.password.isNotEmpty()
    // 输入框回车提交：仅在未处理中且账号密码均已填写时登录
    val onSubmit = { if (!state.isWorking && canSubmit) viewModel.login() }
    // This is the same condition the Enter-key handler checks, so the button and Enter always
    // agree. Disabling while working keeps a second login from starting before the first ends.
    val gradientEnabled = !state.isWorking && canSubmit

    Column(
        modifier = Modifier.width(300.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ThemedField(
            value = state.username,
            onValueChange = viewModel::setUsername,
            label = tr("账号"),
            icon = "solar.user",
            onSubmit = onSubmit,
        )
        ThemedField(
            value = state.password,
            onValueChange = viewModel::setPassword,
            label = tr("密码"),
            icon = "solar.lock-keyhole",
            isSecure = true,
            onSubmit = onSubmit,
        )

        // onClick calls login with no guard of its own and relies on enabled for that.
        Button(
            onClick = viewModel::login,
            enabled = gradientEnabled,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = theme.primary),
        ) {
            Text(tr(if (state.isWorking) "登录中…" else "登录"), color = Color.White)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = viewModel::goRegister) {
                Text(tr("注册账号"), color = theme.primary, fontSize = 13.sp)
            }
            // The weighted spacer takes the leftover width, pushing the forgot-password link to
            // the right edge while register stays left.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = viewModel::goForgot) {
                Text(tr("忘记密码"), color = theme.primary, fontSize = 13.sp)
            }
        }
    }
}
