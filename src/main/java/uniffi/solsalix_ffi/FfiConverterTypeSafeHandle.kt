/*
 * Passes a SafeHandle as one Long: lower takes it from uniffiCloneHandle, lift wraps a Long in a
 * new object, and read and write move it as eight bytes.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSafeHandle: FfiConverter<SafeHandle, Long> {
    override fun lower(value: SafeHandle): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): SafeHandle {
        return SafeHandle(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): SafeHandle {
        return lift(buf.getLong())
    }

    /**
     * 8UL matches the single Long that write puts and read gets.
     */
    override fun allocationSize(value: SafeHandle) = 8UL

    override fun write(value: SafeHandle, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
