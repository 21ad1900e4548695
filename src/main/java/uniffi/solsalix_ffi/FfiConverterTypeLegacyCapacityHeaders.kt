/*
 * Encodes LegacyCapacityHeaders as two consecutive strings, authorization then dpop. Read,
 * allocationSize and write must all keep that same order and field count.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

internal object FfiConverterTypeLegacyCapacityHeaders: FfiConverterRustBuffer<LegacyCapacityHeaders> {
    override fun read(buf: ByteBuffer): LegacyCapacityHeaders {
        // The fields carry no tags, so this order must match write exactly or the values come back
        // swapped.
        return LegacyCapacityHeaders(
            authorization = FfiConverterString.read(buf),
            dpop = FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: LegacyCapacityHeaders): ULong = (
        FfiConverterString.allocationSize(value.`authorization`) +
        FfiConverterString.allocationSize(value.`dpop`)
    )

    override fun write(value: LegacyCapacityHeaders, buf: ByteBuffer) {
        FfiConverterString.write(value.`authorization`, buf)
        FfiConverterString.write(value.`dpop`, buf)
    }
}
