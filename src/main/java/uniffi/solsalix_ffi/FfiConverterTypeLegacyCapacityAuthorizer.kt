package uniffi.solsalix_ffi

import java.nio.ByteBuffer

internal object FfiConverterTypeLegacyCapacityAuthorizer: FfiConverter<LegacyCapacityAuthorizer, Long> {
    internal val handleMap = UniffiHandleMap<LegacyCapacityAuthorizer>()

    // Rust makes no authorizer objects of its own, so every handle is a Kotlin one from handleMap.
    override fun lower(value: LegacyCapacityAuthorizer): Long = handleMap.insert(value)

    // remove, not get, so each handle can be lifted only once.
    override fun lift(value: Long): LegacyCapacityAuthorizer = handleMap.remove(value)

    override fun read(buf: ByteBuffer): LegacyCapacityAuthorizer {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: LegacyCapacityAuthorizer): ULong = 8UL

    override fun write(value: LegacyCapacityAuthorizer, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
