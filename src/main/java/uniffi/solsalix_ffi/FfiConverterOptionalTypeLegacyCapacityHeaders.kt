/*
 * Serializes a nullable LegacyCapacityHeaders as a one-byte presence tag. When the tag is 1, the
 * tag is followed by the headers in the layout of the non-optional converter.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

internal object FfiConverterOptionalTypeLegacyCapacityHeaders: FfiConverterRustBuffer<LegacyCapacityHeaders?> {
    override fun read(buf: ByteBuffer): LegacyCapacityHeaders? {
        // Only a zero tag reads as null; any other byte value counts as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeLegacyCapacityHeaders.read(buf)
    }

    override fun allocationSize(value: LegacyCapacityHeaders?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The extra byte is the presence tag that write puts first.
            return 1UL + FfiConverterTypeLegacyCapacityHeaders.allocationSize(value)
        }
    }

    override fun write(value: LegacyCapacityHeaders?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeLegacyCapacityHeaders.write(value, buf)
        }
    }
}
