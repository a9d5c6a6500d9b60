package win.nextbit.anynetgo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

// One segment item of the desktop login view: a clickable, rounded label whose
// background and text colour reflect whether it is selected.
@Composable
private fun SegItem(label: String, selected: Boolean, onClick: () -> Unit) {
    val t = LocalBrandTheme.current
    // Modifier order matters here: clip comes first so the background and click ripple stay within
    // the rounded corners, and padding comes last so the padded area is both coloured and
    // clickable.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) t.primary else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // White text is only used over the primary fill; unselected text sits on a transparent
        // background, so it uses the theme's secondary colour.
        Text(
            label,
            color = if (selected) Color.White else t.textSecondary,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}
