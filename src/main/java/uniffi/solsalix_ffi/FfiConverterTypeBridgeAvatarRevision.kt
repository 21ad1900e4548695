/*
 * Serializes a BridgeAvatarRevision as a UByte slotIndex followed by a ULong revision, and read,
 * allocationSize and write all walk that same two-field order.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeBridgeAvatarRevision : FfiConverterRustBuffer<BridgeAvatarRevision> {
    override fun read(buf: ByteBuffer) =
        BridgeAvatarRevision(
            FfiConverterUByte.read(buf),
            FfiConverterULong.read(buf),
        )

    override fun allocationSize(value: BridgeAvatarRevision) =
        (
            FfiConverterUByte.allocationSize(value.slotIndex) +
                FfiConverterULong.allocationSize(value.revision)
        )

    override fun write(
        value: BridgeAvatarRevision,
        buf: ByteBuffer,
    ) {
        // slotIndex must be written first because read decodes the UByte before the ULong.
        FfiConverterUByte.write(value.slotIndex, buf)
        FfiConverterULong.write(value.revision, buf)
    }
}
