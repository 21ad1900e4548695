/*
 * Opens the request's stream and wraps it in a ParcelReaderSource.
 */
package com.solsalix.safe

internal suspend fun openDecoderSource(content: SafeViewOnlyRequest): DecoderSource {
    val stream = content.open()
    return ParcelReaderSource(stream)
}
