package win.nextbit.anynetgo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

// Code-login area: a segmented switch selects between the scan step and the manual code step.
@Composable
private fun CodeArea(state: UiState, viewModel: AppViewModel) {
    // Starts on the scan step. The choice is held only while CodeArea stays in composition and
    // resets to scan when it re-enters.
    var scan by remember { mutableStateOf(true) }
    Segmented(scan = scan, onChange = { scan = it })
    Spacer(Modifier.height(20.dp))
    // Only one step is composed at a time, so switching drops any remembered state inside the
    // other step.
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
        // The two flags are complements, so exactly one item is ever shown as selected.
        SegItem(tr("扫码登录"), scan) { onChange(true) }
        SegItem(tr("手动输入"), !scan) { onChange(false) }
    }
}
