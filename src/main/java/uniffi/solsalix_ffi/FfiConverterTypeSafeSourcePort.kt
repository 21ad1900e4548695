package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeSafeSourcePort: FfiConverter<SafeSourcePort, Long> {
    /**
     * Holds local implementations while the other side refers to them by handle.
     */
    internal val handleMap = UniffiHandleMap<SafeSourcePort>()

    override fun lower(value: SafeSourcePort): Long {
        // Rust-backed objects pass their own handle; local implementations get one from the handle map.
        return when (value) {
            is SafeSourcePortImpl -> value.uniffiCloneHandle()
            else -> handleMap.insert(value)
        }
    }

    override fun lift(value: Long): SafeSourcePort {
        // Low bit clear: handle owned by Rust; set: handle from the local map
        return if (value and 1.toLong() == 0.toLong()) {
            // Wraps the Rust-owned handle without cloning it.
            SafeSourcePortImpl(UniffiWithHandle, value)
        } else {
            // Lifting takes the entry out of the map, so the same local handle lifts only once.
            handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: SafeSourcePort) = 8UL

    override fun write(value: SafeSourcePort, buf: ByteBuffer) {
        // Handles are written as 8 bytes.
        buf.putLong(lower(value))
    }
}
