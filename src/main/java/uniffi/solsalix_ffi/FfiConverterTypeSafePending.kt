/*
 * Passes SafePending objects across the FFI as 8-byte handles.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeSafePending: FfiConverter<SafePending, Long> {
    /**
     * Sends a cloned handle, so this object keeps its own.
     */
    override fun lower(value: SafePending): Long = value.uniffiCloneHandle()

    override fun lift(value: Long) = SafePending(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: SafePending) = 8UL

    override fun write(value: SafePending, buf: ByteBuffer) {
        // Handles are written as 8 bytes.
        buf.putLong(lower(value))
    }
}
