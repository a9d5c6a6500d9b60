/*
 * Turns icon bytes into images with transparent rounded corners: a Painter for Compose and a
 * BufferedImage for the AWT tray. Both go through decode and then roundedImage.
 */
package win.nextbit.anynetgo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlin.math.min

private const val RADIUS_RATIO = 0.2237f // 圆角半径相对图像短边的比例

/** 给 [src] 返回四角透明的圆角图像。 */
fun roundedImage(src: BufferedImage, radiusRatio: Float = RADIUS_RATIO): BufferedImage {
    val out = BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_ARGB)
    val g = out.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    // The arc is the corner's diameter, hence the doubling. For a 256×128 image it is 128 × 0.2237
    // × 2 ≈ 57.3 pixels.
    val arc = min(src.width, src.height) * radiusRatio * 2.0
    // Pixels outside the clip keep the new ARGB image's zero value, which is fully transparent.
    g.clip = RoundRectangle2D.Double(
        0.0, 0.0, src.width.toDouble(), src.height.toDouble(), arc, arc,
    )
    g.drawImage(src, 0, 0, null)
    g.dispose()
    return out
}

/**
 * Null bytes, an ImageIO exception or an unrecognized format, for which read returns null, all
 * give null.
 */
private fun decode(bytes: ByteArray?): BufferedImage? = bytes
    ?.let { runCatching { ImageIO.read(ByteArrayInputStream(it)) }.getOrNull() }

/** Compose 侧用:把二进制图标解成带圆角透明的 Painter;解不了返回 null。 */
@Composable
fun rememberRoundedLogoPainter(bytes: ByteArray?): Painter? = remember(bytes) {
    // remember is keyed on the array's equality, which for arrays is identity, so a new array with
    // the same content is decoded again.
    decode(bytes)?.let { BitmapPainter(roundedImage(it).toComposeImageBitmap()) }
}

/** AWT 托盘侧用:返回带圆角透明的 BufferedImage;解不了返回 null。 */
fun roundedTrayImage(bytes: ByteArray?): BufferedImage? = decode(bytes)?.let { roundedImage(it) }
