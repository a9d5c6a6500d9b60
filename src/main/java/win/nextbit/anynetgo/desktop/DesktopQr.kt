/*
 * Renders text as a square QR image for Compose Desktop. ZXing encodes the text into a bit matrix
 * at the target pixel size, and that matrix is painted pixel by pixel into an AWT image. The
 * result is cached for each content and size pair.
 */
package win.nextbit.anynetgo.desktop

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.awt.image.BufferedImage

/** Generates a QR code of [content] as a Compose image using ZXing. */
@Composable
fun DesktopQr(content: String, size: Dp, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    // Rounds the Dp size to whole pixels with a minimum of 1, so the encoder and BufferedImage
    // never get a zero size; for example, 0.4 dp at density 1 rounds to 0 and is raised to 1.
    val px = with(density) { size.roundToPx() }.coerceAtLeast(1)
    val bitmap = remember(content, px) {
        // Any encoding failure, such as content too long for a QR code, becomes null, and then
        // nothing is drawn.
        runCatching {
            val hints = mapOf(
                EncodeHintType.MARGIN to 0,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            )
            // MARGIN 0 removes the quiet zone so the code fills the square, and the px by px
            // request makes each matrix bit one image pixel.
            val m = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, px, px, hints)
            val img = BufferedImage(px, px, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until px) for (y in 0 until px) {
                img.setRGB(x, y, if (m.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            }
            img.toComposeImageBitmap()
        }.getOrNull()
    }
    bitmap?.let { Image(it, "QR", modifier) }
}
