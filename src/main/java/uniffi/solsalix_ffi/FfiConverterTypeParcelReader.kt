/*
 * Passes ParcelReader objects as a Long handle: lower returns uniffiCloneHandle's result, lift
 * wraps a received handle in a new ParcelReader, and buffers carry the handle as 8 bytes.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeParcelReader: FfiConverter<ParcelReader, Long> {
    override fun lift(value: Long): ParcelReader {
        return ParcelReader(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): ParcelReader {
        return lift(buf.getLong())
    }

    override fun lower(value: ParcelReader): Long {
        return value.uniffiCloneHandle()
    }

    override fun write(value: ParcelReader, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }

    /**
     * This is always 8 bytes, the single Long that write puts into the buffer.
     */
    override fun allocationSize(value: ParcelReader) = 8UL
}
