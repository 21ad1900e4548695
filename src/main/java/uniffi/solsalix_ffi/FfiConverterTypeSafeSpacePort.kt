package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeSafeSpacePort: FfiConverter<SafeSpacePort, Long> {
    /**
     * Holds local implementations while the other side refers to them by handle.
     */
    internal val handleMap = UniffiHandleMap<SafeSpacePort>()

    override fun lower(value: SafeSpacePort): Long {
        // Rust-backed objects pass their own handle; local implementations get one from the handle map.
        return when (value) {
            is SafeSpacePortImpl -> value.uniffiCloneHandle()
            else -> handleMap.insert(value)
        }
    }

    override fun lift(value: Long): SafeSpacePort {
        // Low bit clear: handle owned by Rust; set: handle from the local map
        return if (value and 1.toLong() == 0.toLong()) {
            // Wraps the Rust-owned handle without cloning it.
            SafeSpacePortImpl(UniffiWithHandle, value)
        } else {
            // Lifting takes the entry out of the map, so the same handle lifts only once.
            handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: SafeSpacePort) = 8UL

    override fun write(value: SafeSpacePort, buf: ByteBuffer) {
        // Handles are written as 8 bytes.
        buf.putLong(lower(value))
    }
}
