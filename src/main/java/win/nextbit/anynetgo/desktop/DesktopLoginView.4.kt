package win.nextbit.anynetgo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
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
        // The field is controlled: it shows state.platformCode and sends every edit to
        // setPlatformCode, so the displayed text always comes from view model state.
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
        // The enabled condition must stay the same as the onSubmit guard in the field above.
        // Otherwise pressing Enter could submit an empty code, or start a second submit while one
        // is running.
        Button(
            onClick = viewModel::submitCode,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isWorking && state.platformCode.isNotEmpty(),
            colors = ButtonDefaults.buttonColors(containerColor = brand.primary),
        ) {
            // While isWorking is true, the label changes and the button stays disabled.
            Text(
                text = tr(if (state.isWorking) "验证中…" else "下一步"),
                color = Color.White,
            )
        }
    }
}
