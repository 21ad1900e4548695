package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeSafePlatformPort: FfiConverter<SafePlatformPort, Long> {
    /**
     * Holds local implementations while the other side refers to them by handle.
     */
    internal val handleMap = UniffiHandleMap<SafePlatformPort>()

    override fun lower(value: SafePlatformPort): Long {
        // Rust-backed objects pass their own handle; local implementations get one from the handle map.
        return when (value) {
            is SafePlatformPortImpl -> value.uniffiCloneHandle()
            else -> handleMap.insert(value)
        }
    }

    override fun lift(value: Long): SafePlatformPort {
        // Low bit clear: handle owned by Rust; set: handle from the local map
        return if (value and 1.toLong() == 0.toLong()) {
            // Wraps the Rust-owned handle without cloning it.
            SafePlatformPortImpl(UniffiWithHandle, value)
        } else {
            // Lifting takes the entry out of the map, so the same local handle lifts only once.
            handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: SafePlatformPort) = 8UL

    override fun write(value: SafePlatformPort, buf: ByteBuffer) {
        // Handles are written as 8 bytes.
        buf.putLong(lower(value))
    }
}
