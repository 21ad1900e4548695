/*
 * Converts a SafeVersion record to and from the byte layout of a UniFFI RustBuffer. Seven fields
 * are written and read in one fixed order: size, mediaType, version, representation, ordinal,
 * createdMs, preferred. allocationSize sums the per-field sizes in that same order.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeSafeVersion: FfiConverterRustBuffer<SafeVersion> {
    override fun read(buf: ByteBuffer): SafeVersion  {
        // Arguments go to the constructor by position. The two byte arrays are adjacent, as are
        // ordinal and createdMs, so a misordered read would swap them without any type error.
        return SafeVersion(
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * This is the exact byte count that write produces, used to size the buffer before writing.
     */
    override fun allocationSize(value: SafeVersion) = (
            FfiConverterULong.allocationSize(value.`size`) +
            FfiConverterString.allocationSize(value.`mediaType`) +
            FfiConverterByteArray.allocationSize(value.`version`) +
            FfiConverterByteArray.allocationSize(value.`representation`) +
            FfiConverterULong.allocationSize(value.`ordinal`) +
            FfiConverterULong.allocationSize(value.`createdMs`) +
            FfiConverterBoolean.allocationSize(value.`preferred`)
    )

    /**
     * The order here must mirror read.
     */
    override fun write(value: SafeVersion, buf: ByteBuffer) {
            FfiConverterULong.write(value.`size`, buf)
            FfiConverterString.write(value.`mediaType`, buf)
            FfiConverterByteArray.write(value.`version`, buf)
            FfiConverterByteArray.write(value.`representation`, buf)
            FfiConverterULong.write(value.`ordinal`, buf)
            FfiConverterULong.write(value.`createdMs`, buf)
            FfiConverterBoolean.write(value.`preferred`, buf)
    }

}
