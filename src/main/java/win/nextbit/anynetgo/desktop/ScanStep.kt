/*
 * Renders the QR pairing step of desktop login and drives one pairing session per visit through
 * AppViewModel. Entering the step clears the view model's pairing fields and calls startPairLogin;
 * leaving it cancels and clears them again. What is drawn comes from the UiState argument, not
 * from the view model: Waiting shows the code or a placeholder, Failed shows the message with a
 * retry button, and every other status shows a spinner.
 */
package win.nextbit.anynetgo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.PairingStatus
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/**
 * Writes go to viewModel while reads come from state, so a change such as the Idle reset shows
 * here only after it reaches the state the caller passes in.
 */
@Composable
internal fun ScanStep(state: UiState, viewModel: AppViewModel) {
    // One theme lookup supplies the colors of every text, icon and spinner in this step.
    val t = LocalBrandTheme.current
    // Wipe the stale QR + start pairing the moment this mode is entered (QR scan only).
    DisposableEffect(Unit) {
        // Reset before startPairLogin so no stale Waiting or Failed state is drawn before the new
        // attempt reports its own status.
        viewModel.pairingStatus = PairingStatus.Idle
        // A null payload makes the Waiting branch draw the placeholder icon, so no earlier code is
        // shown while a new one is prepared.
        viewModel.pairingQrPayload = null
        viewModel.pairingMessage = null
        viewModel.startPairLogin()
        // Leaving this step stops pairing and clears status, QR and message, so re-entering never
        // shows the last session's QR or error.
        onDispose {
            viewModel.cancelPairLogin()
            // These resets run after cancelPairLogin, so whatever it leaves in the three fields is
            // overwritten with Idle and nulls.
            viewModel.pairingStatus = PairingStatus.Idle
            viewModel.pairingQrPayload = null
            viewModel.pairingMessage = null
        }
    }

    Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // Idle, written on entry, falls into the last branch until pairing reports another status.
        when (state.pairingStatus) {
            PairingStatus.Waiting -> {
                // The box is white whatever the theme, giving the code a fixed light background.
                Box(
                    modifier = Modifier.size(240.dp).clip(RoundedCornerShape(20.dp)).background(Color.White),
                    contentAlignment = Alignment.Center,
                ) {
                    // Copied into a local so the null check and the drawing use the same value.
                    val payload = state.pairingQrPayload
                    // The 204dp QR in the 240dp white box leaves an 18dp white margin on each
                    // side. While Waiting has no payload yet, a faint placeholder icon is shown
                    // instead.
                    if (payload != null) DesktopQr(payload, 204.dp, Modifier.size(204.dp))
                    else SolarIcon("solar.qr-code", size = 80.dp, tint = Color.Black.copy(alpha = 0.3f))
                }
                Spacer(Modifier.height(18.dp))
                Text(tr("用已登录的 AnyNetGo 手机版扫此码"), color = t.textPrimary, fontSize = 15.sp)
                Spacer(Modifier.height(6.dp))
                Text(tr("打开「我的 → 扫码登录设备」"), color = t.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(10.dp))
                // Icon and text share the primary color, 6dp apart and vertically centered.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    SolarIcon("solar.routing", size = 16.dp, tint = t.primary)
                    Text(tr("等待手机扫码…"), color = t.primary, fontSize = 13.sp)
                }
            }
            PairingStatus.Failed -> {
                SolarIcon("solar.danger-triangle", size = 56.dp, tint = t.danger)
                Spacer(Modifier.height(14.dp))
                // Falls back to a generic failure text when no message is set.
                Text(tr(state.pairingMessage ?: "配对失败"), color = t.textSecondary, fontSize = 15.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
                // Retry calls startPairLogin directly, because the Unit-keyed effect above runs
                // only once per entry into this step.
                TextButton(onClick = viewModel::startPairLogin) {
                    Text(tr("重试"), color = t.primary)
                }
            }
            else -> { // Any other state — generating the QR or signing in
                // Only Starting shows the QR-generating text; Idle and every other status show the
                // signing-in text.
                CircularProgressIndicator(color = t.primary)
                Spacer(Modifier.height(14.dp))
                Text(
                    tr(if (state.pairingStatus == PairingStatus.Starting) "正在生成二维码…" else "登录中…"),
                    color = t.textSecondary,
                    fontSize = 15.sp,
                )
            }
        }
    }
}

// Top-level helpers of the desktop login view: the scan-flag accessors used by the code area,
// and the pairing-session effect used by the scan step.

private fun readScan(scan: MutableState<Boolean>): Boolean = scan.value

/**
 * Both accessors go through the holder, so callers can pass the MutableState itself rather than a
 * value read at one moment.
 */
private fun writeScan(scan: MutableState<Boolean>, value: Boolean) { scan.value = value }

/**
 * The lambda captures the state holder, not its current value, so every call writes through and
 * recomposes readers of the flag.
 */
private fun onScanChange(scan: MutableState<Boolean>): (Boolean) -> Unit = { writeScan(scan, it) }

// Starts pair login when the scan step enters composition and ends it when the step leaves.
private fun DisposableEffectScope.scanDispose(viewModel: AppViewModel): DisposableEffectResult {
    // Meant as the body of a DisposableEffect: its result must be returned from that block so
    // Compose runs the cancel when the step leaves.
    viewModel.startPairLogin()
    // Compose runs onDispose before re-running the effect when its keys change, so the old pairing
    // session is cancelled before a new one starts.
    return onDispose { viewModel.cancelPairLogin() }
}
