/*
 * Builds an ARGB bitmap from a decoder result bundle by reading its dimensions and then streaming
 * each row as width big-endian 4-byte pixels from the bundled file descriptor. The scratch buffers
 * are zeroed afterwards. On any failure, the bitmap is erased and recycled before the error is
 * rethrown.
 */
package com.solsalix.safe

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.os.ParcelFileDescriptor
import java.io.DataInputStream
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.renderSafeBitmap(
    result: Bundle,
    decoder: SafeDecoderClient,
): Bitmap {
    val width = result.getInt("width")
    val height = result.getInt("height")
    // The Long product avoids Int overflow and caps the size at 16 million pixels, so 4000x4000
    // passes but 4001x4000 throws IllegalArgumentException.
    require(width > 0 && height > 0 && width.toLong() * height <= 16_000_000L)
    val output = checkNotNull(result.getParcelable<Parcelable>("output")) as ParcelFileDescriptor
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    return try {
        DataInputStream(ParcelFileDescriptor.AutoCloseInputStream(output)).use { input ->
            val row = ByteArray(width * Int.SIZE_BYTES)
            val pixels = IntArray(width)
            try {
                repeat(height) { y ->
                    ensureActive()
                    input.readFully(row)
                    val buffer = ByteBuffer.wrap(row)
                    for (x in 0 until width) pixels[x] = buffer.int
                    bitmap.setPixels(pixels, 0, width, 0, y, width, 1)
                }
            } finally {
                row.fill(0)
                pixels.fill(0)
            }
        }
        // The decoder's completion is awaited only after every row has been read.
        decoder.awaitOutputCompletion()
        bitmap
    } catch (error: Exception) {
        bitmap.eraseColor(Color.TRANSPARENT)
        bitmap.recycle()
        throw error
    }
}
