/*
 * Shared top-of-screen feedback. AppToast shows a transient, blurred and tinted notice that
 * dismisses itself after a delay or on tap, and StickyNotice shows a fixed warning strip. Both
 * take their colors from toastColors, so a kind looks the same in either. AppToast owns only its
 * timer. The caller holds the message and clears it in onDismiss, which hides the toast.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import kotlinx.coroutines.delay
import win.nextbit.anynetgo.shared.presentation.ToastKind
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/** 提示条的底色与文字色:四种类型各用一种易分辨的颜色,文字保持可读。 */
internal fun toastColors(kind: ToastKind): Pair<Color, Color> = when (kind) {
    ToastKind.Error -> Color(0xFFD93025) to Color.White
    // Warning is the only kind whose text color is not white.
    ToastKind.Warning -> Color(0xFFF2A900) to Color(0xFF231A00)
    ToastKind.Info -> Color(0xFF2F6BFF) to Color.White
    ToastKind.Success -> Color(0xFF1E9E5A) to Color.White
}

/**
 * SolarIcon names, one per kind.
 */
private fun toastIcon(kind: ToastKind): String = when (kind) {
    ToastKind.Error -> "solar.close-circle"
    ToastKind.Warning -> "solar.danger-triangle"
    ToastKind.Info -> "solar.info-circle"
    ToastKind.Success -> "solar.check-circle"
}

/**
 * 顶部居中的提示条:背景模糊 [hazeState] 来源里的内容,并按 [kind] 着色。
 * [message] 为 null 时不显示;显示 [durationMillis] 后调用 [onDismiss],
 * [message] 或 [trigger] 变化时重新计时;点击也会关闭。
 */
@Composable
fun AppToast(
    message: String?,
    kind: ToastKind,
    hazeState: HazeState,
    trigger: Int = 0,
    durationMillis: Long = 4000L,
    onDismiss: () -> Unit,
) {
    // The running timer calls the latest onDismiss without restarting when the caller passes a new
    // lambda.
    val dismiss by rememberUpdatedState(onDismiss)
    // Keyed on message and trigger: bumping trigger with the same text restarts the full delay,
    // and a null message cancels any pending timer and does nothing.
    LaunchedEffect(message, trigger) {
        if (message != null) {
            delay(durationMillis)
            dismiss()
        }
    }
    if (message == null) return
    val (bg, fg) = toastColors(kind)
    // Translucent tint over the blur; the fallback tint is opaque for when blur is unavailable.
    val style = HazeStyle(
        backgroundColor = LocalBrandTheme.current.surface,
        tint = HazeTint(bg.copy(alpha = 0.82f)),
        blurRadius = 20.dp,
        noiseFactor = 0f,
        fallbackTint = HazeTint(bg),
    )
    // Fills the parent so the toast floats at top center over other content, with 24 dp margins on
    // the top and sides.
    Box(Modifier.fillMaxSize().padding(top = 24.dp, start = 24.dp, end = 24.dp), contentAlignment = Alignment.TopCenter) {
        // Width is capped at 460 dp. The blur is applied inside the rounded clip, and the whole
        // bar is the tap target.
        Row(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .clip(RoundedCornerShape(12.dp))
                .hazeEffect(state = hazeState, style = style)
                .clickable { dismiss() }
                .padding(horizontal = 16.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SolarIcon(name = toastIcon(kind), size = 16.dp, tint = fg)
            // The same fg color tints the icon and the text.
            Text(tr(message), color = fg, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/** [StickyNotice] 的高度:显示时界面内容从它下方开始。 */
val StickyNoticeHeight = 36.dp

/** 顶部常驻横幅(警示色),例如套餐过期;[message] 为 null 时不显示。 */
@Composable
fun StickyNotice(message: String?) {
    if (message == null) return
    // Always the warning palette, matching a Warning toast.
    val (bg, fg) = toastColors(ToastKind.Warning)
    // The height comes from StickyNoticeHeight, so the space callers reserve matches what is
    // drawn; icon and text are centered as a group.
    Row(
        modifier = Modifier.fillMaxWidth().height(StickyNoticeHeight).background(bg).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SolarIcon(name = "solar.danger-triangle", size = 16.dp, tint = fg)
        Text(tr(message), color = fg, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
