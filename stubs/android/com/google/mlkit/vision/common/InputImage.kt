// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (AAR, not served here): the picture to read, decoded from a content Uri into a Bitmap.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val bitmap = context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
                ?: throw IOException("cannot read image $uri")
            return InputImage(bitmap)
        }
    }
}
