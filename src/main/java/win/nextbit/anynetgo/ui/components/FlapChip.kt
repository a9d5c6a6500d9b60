/*
 * A pill-shaped chip that steps through a list of values. It shows only the value the caller
 * passes in, so a tap has no visible effect until the caller feeds back the item it received
 * through onChange. The background color animates toward tint(value), and the icon and label swap
 * with a vertical flip.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.SolarIcon

/**
 * 翻牌胶囊:显示 [value] 的图标与文字;点击时把 [items] 中的下一项(末项之后回到首项)交给 [onChange],
 * 新值由调用方传回后以竖向翻动切换。
 */
@Composable
fun <T> FlapChip(
    value: T,
    items: List<T>,
    label: (T) -> String,
    icon: (T) -> String,
    tint: (T) -> Color,
    labelColor: (T) -> Color,
    onChange: (T) -> Unit,
) {
    // Animates from the previous tint whenever value changes.
    val bg by animateColorAsState(tint(value))
    // Clicks are disabled for an empty list, where the modulo would divide by zero. A value not in
    // items has index -1 and so advances to the first item; e.g. items [A, B, C] with value C
    // yields A. With duplicates, the first occurrence decides.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .clickable(enabled = items.isNotEmpty()) { onChange(items[(items.indexOf(value) + 1) % items.size]) }
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        // New content slides in from below while the old slides up and out; SizeTransform clips
        // while the width changes between labels of different lengths.
        AnimatedContent(
            targetState = value,
            transitionSpec = {
                (slideInVertically { it } + fadeIn()) togetherWith (slideOutVertically { -it } + fadeOut()) using SizeTransform(clip = true)
            },
        ) { v ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                SolarIcon(name = icon(v), size = 16.dp, tint = labelColor(v))
                // Uses v, the state being animated, so the outgoing content keeps its own label
                // and color during the flip.
                Text(tr(label(v)), color = labelColor(v), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
