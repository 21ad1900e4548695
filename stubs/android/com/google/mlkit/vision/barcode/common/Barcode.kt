// Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode (AAR, not served here): one barcode found in a picture, with its text.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?, val format: Int) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
