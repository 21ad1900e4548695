/*
 * Adapts a ParcelReader from the FFI bindings to the offset-based DecoderSource reads.
 */
package com.solsalix.safe

import uniffi.solsalix_ffi.ParcelReader

class ParcelReaderSource(
    private val reader: ParcelReader,
) : DecoderSource {
    override val size: ULong = reader.size()

    override fun readAt(offset: ULong, count: Int): ByteArray = reader.readAt(offset, count)

    override fun close() {
        // A failed release still lets close run.
        runCatching { reader.release() }
        reader.close()
    }
}
