// Stand-in for Compose Android's android.graphics.Bitmap.asImageBitmap (Android-only): copies the pixels into a skia image for Compose desktop.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

fun Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    // getPixels gives unpremultiplied ARGB ints; little-endian bytes of those are B, G, R, A.
    getPixels(pixels, 0, width, 0, 0, width, height)
    val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    bytes.asIntBuffer().put(pixels)
    val info = ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
    return Image.makeRaster(info, bytes.array(), width * 4).toComposeImageBitmap()
}
