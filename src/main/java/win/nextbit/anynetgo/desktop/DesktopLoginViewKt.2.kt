package win.nextbit.anynetgo.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import win.nextbit.anynetgo.shared.presentation.AppViewModel

// Top-level helpers of the desktop login view: the scan-flag accessors used by the code area,
// and the pairing-session effect used by the scan step.

private fun readScan(scan: MutableState<Boolean>): Boolean = scan.value

private fun writeScan(scan: MutableState<Boolean>, value: Boolean) { scan.value = value }

/**
 * The lambda captures the state holder, not its current value, so every call writes through and
 * recomposes readers of the flag.
 */
private fun onScanChange(scan: MutableState<Boolean>): (Boolean) -> Unit = { writeScan(scan, it) }

// Starts pair login when the scan step enters composition and ends it when the step leaves.
private fun DisposableEffectScope.scanDispose(viewModel: AppViewModel): DisposableEffectResult {
    viewModel.startPairLogin()
    // Compose runs onDispose before re-running the effect when its keys change, so the old pairing
    // session is cancelled before a new one starts.
    return onDispose { viewModel.cancelPairLogin() }
}
