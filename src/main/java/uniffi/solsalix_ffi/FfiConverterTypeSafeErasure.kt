/*
 * Passes a SafeErasure as one Long: lower takes it from uniffiCloneHandle, lift wraps a Long in a
 * new object, and read and write move it as eight bytes.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSafeErasure: FfiConverter<SafeErasure, Long> {
    override fun lower(value: SafeErasure): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): SafeErasure {
        return SafeErasure(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): SafeErasure {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: SafeErasure) = 8UL

    override fun write(value: SafeErasure, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
