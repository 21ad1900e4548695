// Stand-in for ML Kit's barcode scanning (com.google.mlkit.vision.barcode: BarcodeScanning, BarcodeScannerOptions, BarcodeScanner; AAR with an on-device model, not served here): the reading is handed on to zxing, which finds the QR codes of the picture.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader

class BarcodeScannerOptions private constructor(val formats: Set<Int>) {
    class Builder {
        private val formats = mutableSetOf<Int>()
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder = apply {
            formats += format
            formats += moreFormats.toList()
        }
        fun build() = BarcodeScannerOptions(formats.toSet())
    }
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {
    /** Reads the QR codes of [image]; a picture without one gives an empty list, as ML Kit does. */
    fun process(image: InputImage): Task<List<Barcode>> = Task.complete {
        if (Barcode.FORMAT_QR_CODE !in options.formats) return@complete emptyList()
        val bmp = image.bitmap
        val pixels = IntArray(bmp.width * bmp.height)
        bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val luminance = RGBLuminanceSource(bmp.width, bmp.height, pixels)
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true)
        // A screenshot's crisp code is read with one threshold for the whole picture, a photo's with local ones.
        listOf(HybridBinarizer(luminance), GlobalHistogramBinarizer(luminance)).firstNotNullOfOrNull { binarizer ->
            try {
                QRCodeMultiReader().decodeMultiple(BinaryBitmap(binarizer), hints).map { Barcode(it.text, Barcode.FORMAT_QR_CODE) }
            } catch (_: NotFoundException) {
                null
            }
        }.orEmpty()
    }

    /** zxing holds nothing between reads, so there is nothing to release. */
    fun close() = Unit
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}
