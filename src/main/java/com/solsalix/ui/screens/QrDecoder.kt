/*
 * Turns camera frames or stored images into QR text with ZXing. Both entry points build a
 * LuminanceSource and hand it to decode, which binarizes it and runs a reader limited to QR codes,
 * trying harder and also accepting inverted images. A missing code becomes null. Camera frames use
 * only the first plane, while files are read twice: once for bounds, then again downsampled.
 */
package com.solsalix.ui.screens

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.FileNotFoundException

object QrDecoder {
    /**
     * Longest side, in pixels, that a file image keeps after downsampling.
     */
    private const val MAX_IMAGE_SIDE = 4096

    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.ALSO_INVERTED to true,
    )

    fun fromCamera(frame: ImageProxy): String? {
        // A frame with no planes gives null without any decode attempt.
        val y = frame.planes.firstOrNull() ?: return null
        val w = frame.width
        val h = frame.height
        // The duplicate has its own position, so the frame's buffer position is left untouched.
        val puferZaČitanje = y.buffer.duplicate()
        val pomak0 = puferZaČitanje.position()
        val luminancija = ByteArray(w * h)
        // Copy the luminance plane row by row, skipping the row padding.
        for (red in 0 until h) {
            // Example: width 640 with rowStride 704 skips 64 padding bytes at the end of each row.
            puferZaČitanje.position(pomak0 + red * y.rowStride)
            puferZaČitanje.get(luminancija, red * w, w)
        }
        val izvor = PlanarYUVLuminanceSource(luminancija, w, h, 0, 0, w, h, false)
        return decode(izvor)
    }

    @Throws(FileNotFoundException::class)
    fun fromFile(files: ContentResolver, uri: Uri): String? {
        val pretraga = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        files.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, pretraga) }
        val širina = pretraga.outWidth
        val visina = pretraga.outHeight
        // The bounds are non-positive when the stream is missing or cannot be read as an image.
        if (širina <= 0 || visina <= 0) return null

        // Downsample by powers of two until the longer side fits.
        var uzorkovanje = 1
        val najveća = maxOf(širina, visina)
        // Example: a 10000×6000 image needs /2=5000, still over 4096, then /4=2500, so the sample
        // size is 4.
        while (najveća / uzorkovanje > MAX_IMAGE_SIDE) uzorkovanje *= 2

        val opcije = BitmapFactory.Options().apply { inSampleSize = uzorkovanje }
        val slika = files.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, opcije) }
            ?: return null
        try {
            val piksely = IntArray(slika.width * slika.height)
            slika.getPixels(piksely, 0, slika.width, 0, 0, slika.width, slika.height)
            val izvor = RGBLuminanceSource(slika.width, slika.height, piksely)
            return decode(izvor)
        } finally {
            // Frees the pixels whether decode returns or throws.
            slika.recycle()
        }
    }

    /**
     * Only NotFoundException maps to null, and any other exception reaches the caller.
     */
    private fun decode(izvor: LuminanceSource): String? = try {
        val bitmap = BinaryBitmap(HybridBinarizer(izvor))
        MultiFormatReader().decode(bitmap, hints).text
    } catch (_: NotFoundException) {
        null
    }
}
