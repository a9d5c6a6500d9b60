/*
 * Decorative backdrops and the operator logo: a themed vertical gradient, a fixed starfield drawn
 * on a canvas, and a logo that fades and grows in when it is first composed. Colors come from
 * LocalBrandTheme, except in the starfield, which uses fixed colors.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import kotlin.random.Random
import org.jetbrains.skia.Image as SkiaImage
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/** 铺满父布局的柔和双色竖向渐变(品牌主色淡化 → 背景色)。 */
@Composable
fun AuroraBackground() {
    val t = LocalBrandTheme.current
    // Primary is tinted more strongly on dark themes (22% vs 14%) and composited onto the
    // background to give an opaque top color.
    val top = t.primary.copy(alpha = if (t.isDark) 0.22f else 0.14f).compositeOver(t.background)
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(top, t.background))))
}

/** 一颗星:相对位置(0–1)、半径(px)与透明度。 */
private class Star(val x: Float, val y: Float, val radius: Float, val alpha: Float)

/** 深色底上几十个位置固定的小白点(固定种子的伪随机)。 */
@Composable
fun StarryBackground(modifier: Modifier) {
    /**
     * Remembered for the composition and built from a fixed seed, so the same 48 stars appear
     * every time.
     */
    val stars = remember {
        val rnd = Random(20240611)
        // Radius falls in 0.8–2.4 px and alpha in 0.35–0.95.
        List(48) { Star(rnd.nextFloat(), rnd.nextFloat(), 0.8f + rnd.nextFloat() * 1.6f, 0.35f + rnd.nextFloat() * 0.6f) }
    }
    Canvas(modifier.background(Color(0xFF0B0E1A))) {
        // Relative positions are scaled by the current canvas size, so the stars keep their layout
        // when the view is resized.
        stars.forEach { s ->
            drawCircle(Color.White.copy(alpha = s.alpha), radius = s.radius, center = Offset(s.x * size.width, s.y * size.height))
        }
    }
}

/**
 * 运营方标志:由 [logoBytes] 解码,放在圆角方块里,首次出现时淡入并放大。
 * 无图或解码失败时画一个主色实心圆角方块占位。
 */
@Composable
fun LogoReveal(size: Dp, logoBytes: ByteArray?) {
    // Re-decoded only when a different array reference is passed; a decode failure becomes null
    // and shows the placeholder.
    val bitmap = remember(logoBytes) {
        logoBytes?.let { runCatching { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull() }
    }
    val reveal = remember { Animatable(0f) }
    // Runs once each time the logo enters composition; recomposition does not replay it.
    LaunchedEffect(Unit) { reveal.animateTo(1f, tween(durationMillis = 600)) }
    // Corner radius is 22% of the side, e.g. 14.08 dp for a 64 dp logo.
    val shape = RoundedCornerShape(size * 0.22f)
    val base = Modifier
        .size(size)
        .graphicsLayer {
            // At reveal 0.5 the logo is half transparent and at 90% scale; it ends fully opaque at
            // full size.
            alpha = reveal.value
            scaleX = 0.8f + 0.2f * reveal.value
            scaleY = scaleX
        }
        .clip(shape)
    if (bitmap != null) {
        Image(bitmap = bitmap, contentDescription = null, contentScale = ContentScale.Crop, modifier = base)
    } else {
        Box(base.background(LocalBrandTheme.current.primary))
    }
}
