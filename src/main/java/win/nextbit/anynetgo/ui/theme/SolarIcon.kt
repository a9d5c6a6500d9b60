/*
 * Draws a named icon as one solid shape in the tint colour on a square canvas of the given size.
 * The name's hash picks the shape, so the same name always gives the same circle, rounded square,
 * diamond or triangle.
 */
package win.nextbit.anynetgo.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp

/**
 * 图标占位:图标素材缺失,每个图标名画一个实心形状(圆、圆角方块、菱形或三角,按名字固定),
 * 颜色取 [tint]。无文字的按钮须另配文字。
 */
@Composable
fun SolarIcon(name: String, size: Dp, tint: Color, modifier: Modifier = Modifier) {
    // floorMod keeps the result in 0..3 even when hashCode is negative. For example, a hash of -5
    // gives 3, the triangle; plain % would give -1.
    val shape = Math.floorMod(name.hashCode(), 4)
    Canvas(modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        when (shape) {
            0 -> drawCircle(tint, radius = w * 0.42f)
            // An inset of 12% on each side leaves a 76% square centred in the canvas.
            1 -> drawRoundRect(tint, Offset(w * 0.12f, h * 0.12f), this.size * 0.76f, CornerRadius(w * 0.2f))
            2 -> drawPath(Path().apply { moveTo(w / 2, h * 0.06f); lineTo(w * 0.94f, h / 2); lineTo(w / 2, h * 0.94f); lineTo(w * 0.06f, h / 2); close() }, tint)
            else -> drawPath(Path().apply { moveTo(w / 2, h * 0.1f); lineTo(w * 0.92f, h * 0.88f); lineTo(w * 0.08f, h * 0.88f); close() }, tint)
        }
    }
}
