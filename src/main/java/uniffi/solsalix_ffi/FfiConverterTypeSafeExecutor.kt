/*
 * Passes a SafeExecutor as one Long: lower takes it from uniffiCloneHandle, lift wraps a Long in a
 * new object, and read and write move it as eight bytes.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSafeExecutor: FfiConverter<SafeExecutor, Long> {
    override fun lower(value: SafeExecutor): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): SafeExecutor {
        return SafeExecutor(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): SafeExecutor {
        return lift(buf.getLong())
    }

    /**
     * 8UL matches the single Long that write puts and read gets.
     */
    override fun allocationSize(value: SafeExecutor) = 8UL

    override fun write(value: SafeExecutor, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
