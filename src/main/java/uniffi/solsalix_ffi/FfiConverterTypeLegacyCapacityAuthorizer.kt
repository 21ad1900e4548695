package uniffi.solsalix_ffi

import java.nio.ByteBuffer

internal object FfiConverterTypeLegacyCapacityAuthorizer: FfiConverter<LegacyCapacityAuthorizer, Long> {
    internal val handleMap = UniffiHandleMap<LegacyCapacityAuthorizer>()

    override fun lower(value: LegacyCapacityAuthorizer): Long {
        if (value is LegacyCapacityAuthorizerImpl) {
            return value.uniffiCloneHandle()
        } else {
            return handleMap.insert(value)
        }
    }

    override fun lift(value: Long): LegacyCapacityAuthorizer {
        // Even handles are wrapped as a native LegacyCapacityAuthorizerImpl; odd handles are
        // looked up in handleMap.
        if ((value and 1L) == 0L) {
            return LegacyCapacityAuthorizerImpl(UniffiWithHandle, value)
        } else {
            // remove, not get, so the entry leaves handleMap on lift and each odd handle can be
            // lifted only once.
            return handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): LegacyCapacityAuthorizer {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: LegacyCapacityAuthorizer): ULong = 8UL

    override fun write(value: LegacyCapacityAuthorizer, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
