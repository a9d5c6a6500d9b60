/*
 * Draws the desktop sign-in screen from a UiState snapshot and passes every user action to
 * AppViewModel, so no login data is held here. The only local state is which code-entry tab is
 * showing. DesktopLoginView picks the layout from the window width and from state.phase: Register
 * and Forgot hand the whole form area to their own views, while the other phases share an aurora
 * backdrop and a top bar. In the EnterCode phase CodeArea switches between ScanStep and CodeStep,
 * and in the Login phase CredentialsStep collects the account and password. Each step reads
 * isWorking and its field values to decide whether submitting is allowed.
 */
package win.nextbit.anynetgo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.presentation.AppPhase
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.components.AuroraBackground
import win.nextbit.anynetgo.ui.components.AuthTopBar
import win.nextbit.anynetgo.ui.components.LogoReveal
import win.nextbit.anynetgo.ui.components.StarryBackground
import win.nextbit.anynetgo.ui.components.ThemedField
import win.nextbit.anynetgo.ui.i18n.localizedSiteName
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.screens.auth.ForgotView
import win.nextbit.anynetgo.ui.screens.auth.RegisterView
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

// Desktop login screen: a brand panel, shown when the window is wide enough,
// and a form area that changes with the current login phase.
@Composable
fun DesktopLoginView(state: UiState, viewModel: AppViewModel, onOpenSettings: () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // For example, an 800 dp window shows the 372 dp brand panel and leaves 428 dp to the form
        // through weight(1f). At 699 dp the panel is dropped and the form fills the whole width.
        val wideBrand = maxWidth >= 700.dp
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            if (wideBrand) {
                Box(Modifier.width(372.dp).fillMaxHeight().background(Color.Black), contentAlignment = Alignment.Center) {
                    StarryBackground(Modifier.fillMaxSize())
                    Column(verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        LogoReveal(size = 104.dp, logoBytes = state.logoBytes)
                        Text(localizedSiteName(state), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                when (state.phase) {
                    // Each wrapper is built inside remember keyed on viewModel, so it is created
                    // once per view model instance and reused across recompositions. A different
                    // viewModel instance rebuilds all of them. Passing ::invoke hands RegisterView
                    // a plain function bound to the remembered wrapper.
                    AppPhase.Register -> RegisterView(state, remember(viewModel) { SetRegEmailRef(viewModel) }::invoke, remember(viewModel) { SetRegEmailCodeRef(viewModel) }::invoke, remember(viewModel) { SetRegPasswordRef(viewModel) }::invoke, remember(viewModel) { SetRegInviteRef(viewModel) }::invoke, remember(viewModel) { SendRegisterCodeRef(viewModel) }::invoke, remember(viewModel) { SubmitRegisterRef(viewModel) }::invoke, remember(viewModel) { BackToLoginFromRegisterRef(viewModel) }::invoke, remember(viewModel) { DismissEmailRegisteredRef(viewModel) }::invoke, remember(viewModel) { GoLoginFromRegisteredRef(viewModel) }::invoke, remember(viewModel) { BackToCodeRef(viewModel) }::invoke)
                    // Same pattern as the register branch, with six remembered wrappers handed to
                    // ForgotView.
                    AppPhase.Forgot -> ForgotView(state, remember(viewModel) { SetFgEmailRef(viewModel) }::invoke, remember(viewModel) { SetFgEmailCodeRef(viewModel) }::invoke, remember(viewModel) { SetFgPasswordRef(viewModel) }::invoke, remember(viewModel) { SendForgotCodeRef(viewModel) }::invoke, remember(viewModel) { SubmitForgotRef(viewModel) }::invoke, remember(viewModel) { BackToLoginFromForgotRef(viewModel) }::invoke)
                    else -> {
                        // The aurora is emitted first inside the Box, so the column that follows
                        // is layered on top of it.
                        AuroraBackground()
                        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            // Only the Login phase passes a back handler, built from the same
                            // wrapper type the register branch uses. EnterCode, and any other
                            // phase that reaches this branch, passes null.
                            AuthTopBar(if (state.phase == AppPhase.Login) remember(viewModel) { BackToCodeRef(viewModel) }::invoke else null, onOpenSettings)
                            Column(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 36.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                when (state.phase) {
                                    // The code area is pinned 48 dp below the top bar rather than
                                    // centred, so switching tabs does not shift it vertically.
                                    AppPhase.EnterCode -> { Spacer(Modifier.height(48.dp)); CodeArea(state, viewModel) }
                                    // Two equally weighted spacers split the leftover height,
                                    // which centres the credentials form vertically.
                                    AppPhase.Login -> { Spacer(Modifier.weight(1f)); CredentialsStep(state, viewModel); Spacer(Modifier.weight(1f)) }
                                    else -> Unit
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Code-login area: a segmented switch selects between the scan step and the manual code step.
@Composable
private fun CodeArea(state: UiState, viewModel: AppViewModel) {
    // The tab choice lives only in composition. It starts on scan and goes back to scan whenever
    // CodeArea leaves composition, for example when the phase moves to Login and back.
    var scan by remember { mutableStateOf(true) }
    Segmented(scan = scan, onChange = { scan = it })
    Spacer(Modifier.height(20.dp))
    if (scan) ScanStep(state, viewModel) else CodeStep(state, viewModel)
}

@Composable
private fun Segmented(scan: Boolean, onChange: (Boolean) -> Unit) {
    val t = LocalBrandTheme.current
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(t.surface)
            .padding(3.dp),
    ) {
        // The two items receive scan and !scan, so exactly one is highlighted at a time. Tapping
        // the item that is already selected just sets the same value again.
        SegItem(tr("扫码登录"), scan) { onChange(true) }
        SegItem(tr("手动输入"), !scan) { onChange(false) }
    }
}

// One segment item of the desktop login view: a clickable, rounded label whose
// background and text colour reflect whether it is selected.
@Composable
private fun SegItem(label: String, selected: Boolean, onClick: () -> Unit) {
    val t = LocalBrandTheme.current
    // Modifier order matters here. clip comes before background so the fill is rounded, and
    // clickable comes before padding so the padded area is part of the tap target.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) t.primary else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            label,
            color = if (selected) Color.White else t.textSecondary,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

// Code-entry step of the desktop login view: the identification code
// field and the button that submits it.
@Composable
private fun CodeStep(state: UiState, viewModel: AppViewModel) {
    val brand = LocalBrandTheme.current
    Column(
        modifier = Modifier.width(300.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = tr("输入识别码以开始"),
            color = brand.textSecondary,
            fontSize = 14.sp,
        )
        // Edits go straight to the view model, and the new platformCode is read back from state on
        // the next recomposition.
        ThemedField(
            value = state.platformCode,
            onValueChange = viewModel::setPlatformCode,
            label = tr("识别码"),
            icon = "solar.hashtag",
            // Submitting from the field only goes through when the button would be enabled.
            onSubmit = {
                if (!state.isWorking && state.platformCode.isNotEmpty()) {
                    viewModel.submitCode()
                }
            },
        )
        // onClick needs no guard of its own, because a Material Button does not deliver clicks
        // while enabled is false.
        Button(
            onClick = viewModel::submitCode,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isWorking && state.platformCode.isNotEmpty(),
            colors = ButtonDefaults.buttonColors(containerColor = brand.primary),
        ) {
            // The label switches to the working text while isWorking is true, which is the same
            // flag that disables the button.
            Text(
                text = tr(if (state.isWorking) "验证中…" else "下一步"),
                color = Color.White,
            )
        }
    }
}

// ───────────────────────── 凭据 ─────────────────────────

@Composable
private fun CredentialsStep(state: UiState, viewModel: AppViewModel) {
    val theme = LocalBrandTheme.current
    // canSubmit is computed from this recomposition's state. The onSubmit lambda and loginEnabled
    // both depend on it, so they change together when the username or password changes.
    val canSubmit = state.username.isNotEmpty() && state.password.isNotEmpty()
    // 输入框回车提交：仅在未处理中且账号密码均已填写时登录
    val onSubmit = { if (!state.isWorking && canSubmit) viewModel.login() }
    // This is the same condition onSubmit checks, so the button and the keyboard submit agree. An
    // empty username, an empty password or a request in flight blocks both.
    val loginEnabled = !state.isWorking && canSubmit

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
        // Both fields share one onSubmit, so submitting from either field attempts the login once
        // both values are filled.
        ThemedField(
            value = state.password,
            onValueChange = viewModel::setPassword,
            label = tr("密码"),
            icon = "solar.lock-keyhole",
            isSecure = true,
            onSubmit = onSubmit,
        )

        // As with the code step, the disabled state alone keeps viewModel.login from running while
        // loginEnabled is false.
        Button(
            onClick = viewModel::login,
            enabled = loginEnabled,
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
            // These buttons only call the view model. Which screen appears next depends on the
            // phase the view model puts into state.
            TextButton(onClick = viewModel::goRegister) {
                Text(tr("注册账号"), color = theme.primary, fontSize = 13.sp)
            }
            // The weighted spacer takes all the free width and pushes the second button to the
            // right edge of the 300 dp column.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = viewModel::goForgot) {
                Text(tr("忘记密码"), color = theme.primary, fontSize = 13.sp)
            }
        }
    }
}
