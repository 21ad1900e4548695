/*
 * Passes a ScopedCallHostPort across the boundary as one 64-bit handle: lower takes the object's
 * handle, and lift wraps a handle in a new object.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeScopedCallHostPort : FfiConverter<ScopedCallHostPort, Long> {
    override fun lower(value: ScopedCallHostPort): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): ScopedCallHostPort {
        return ScopedCallHostPort(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): ScopedCallHostPort {
        return lift(buf.getLong())
    }

    /**
     * Always 8 bytes, the size of the single Long handle that write puts.
     */
    override fun allocationSize(value: ScopedCallHostPort) = 8uL

    override fun write(value: ScopedCallHostPort, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
