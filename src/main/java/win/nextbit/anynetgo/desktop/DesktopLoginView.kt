package win.nextbit.anynetgo.desktop

import androidx.compose.foundation.background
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import win.nextbit.anynetgo.ui.i18n.localizedSiteName
import win.nextbit.anynetgo.ui.screens.auth.ForgotView
import win.nextbit.anynetgo.ui.screens.auth.RegisterView
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

// Desktop login screen: a brand panel, shown when the window is wide enough,
// and a form area that changes with the current login phase.
@Composable
fun DesktopLoginView(state: UiState, viewModel: AppViewModel, onOpenSettings: () -> Unit) {
    val theme = LocalBrandTheme.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // At 700dp or wider the fixed 372dp brand panel is shown, leaving the form at least 328dp;
        // below that the form gets the whole width.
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
                    // Each remember(viewModel) keeps the same bound method reference across
                    // recompositions and only makes a new one when viewModel changes.
                    AppPhase.Register -> RegisterView(state, remember(viewModel) { viewModel::onRegisterEmailChange }, remember(viewModel) { viewModel::onRegisterCodeChange }, remember(viewModel) { viewModel::onPasswordChange }, remember(viewModel) { viewModel::onConfirmPasswordChange }, remember(viewModel) { viewModel::sendRegisterCode }, remember(viewModel) { viewModel::register }, remember(viewModel) { viewModel::toLogin }, remember(viewModel) { viewModel::toForgot }, remember(viewModel) { viewModel::backToCodeStep })
                    // Register and Forgot lay out their whole area themselves, without the aurora
                    // background or top bar used below.
                    AppPhase.Forgot -> ForgotView(state, remember(viewModel) { viewModel::onForgotCodeChange }, remember(viewModel) { viewModel::onPasswordChange }, remember(viewModel) { viewModel::onConfirmPasswordChange }, remember(viewModel) { viewModel::sendForgotCode }, remember(viewModel) { viewModel::resetPassword }, remember(viewModel) { viewModel::toLogin })
                    else -> {
                        // Drawn before the column in the same Box, so the column paints over it.
                        AuroraBackground()
                        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            // Only the Login phase gets a back action, which returns to the code
                            // step; every other phase passes null.
                            AuthTopBar(if (state.phase == AppPhase.Login) remember(viewModel) { viewModel::backToCodeStep } else null, onOpenSettings)
                            Column(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 36.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                // Phases other than EnterCode and Login reach this branch with an
                                // empty body, showing only the background and top bar.
                                when (state.phase) {
                                    AppPhase.EnterCode -> { Spacer(Modifier.height(48.dp)); CodeArea(state, viewModel) }
                                    // The two equal-weight spacers split the leftover height, so
                                    // the credentials sit vertically centred, while the code step
                                    // stays 48dp below the top bar.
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
