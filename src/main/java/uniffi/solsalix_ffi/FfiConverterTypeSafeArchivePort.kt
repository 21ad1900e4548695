/*
 * Turns SafeArchivePort objects into 64-bit handles for the FFI. Rust-backed instances pass a
 * cloned handle of their own, while other implementations are stored in handleMap. read and write
 * carry that handle as a single Long.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSafeArchivePort: FfiConverter<SafeArchivePort, Long> {
    internal val handleMap = UniffiHandleMap<SafeArchivePort>()

    override fun lower(value: SafeArchivePort): Long {
        if (value is SafeArchivePortImpl) {
            return value.uniffiCloneHandle()
        }
        return handleMap.insert(value)
    }

    // Handles with the low bit clear wrap Rust objects; others come from the local handle map
    override fun lift(value: Long): SafeArchivePort {
        return if (value and 1L == 0L) {
            SafeArchivePortImpl(UniffiWithHandle, value)
        } else {
            handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    /**
     * Every value is encoded as one Long handle, so the size is fixed at 8 bytes whatever the
     * implementation.
     */
    override fun allocationSize(value: SafeArchivePort) = 8UL

    override fun write(value: SafeArchivePort, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
