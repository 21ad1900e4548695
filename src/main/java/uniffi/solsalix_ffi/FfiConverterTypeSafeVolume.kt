/*
 * Converts a SafeVolume record of three unsigned 64-bit counters through a RustBuffer.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeSafeVolume: FfiConverterRustBuffer<SafeVolume> {
    override fun read(buf: ByteBuffer): SafeVolume  {
        // The order is capacity, available, allocationUnit, and it must match write. All three
        // have the same type, so a swap would go unnoticed.
        return SafeVolume(
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    /**
     * Each ULong is written as 8 bytes, so this comes to 24 bytes.
     */
    override fun allocationSize(value: SafeVolume) = (
            FfiConverterULong.allocationSize(value.`capacity`) +
            FfiConverterULong.allocationSize(value.`available`) +
            FfiConverterULong.allocationSize(value.`allocationUnit`)
    )

    override fun write(value: SafeVolume, buf: ByteBuffer) {
            FfiConverterULong.write(value.`capacity`, buf)
            FfiConverterULong.write(value.`available`, buf)
            FfiConverterULong.write(value.`allocationUnit`, buf)
    }

}
