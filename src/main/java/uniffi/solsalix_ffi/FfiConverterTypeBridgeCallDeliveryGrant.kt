/*
 * Serializes a BridgeCallDeliveryGrant as its opaque byte array followed by remainingMillis, the
 * order that read, write and allocationSize share.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeBridgeCallDeliveryGrant : FfiConverterRustBuffer<BridgeCallDeliveryGrant> {
    override fun read(buf: ByteBuffer) =
        BridgeCallDeliveryGrant(
            FfiConverterByteArray.read(buf),
            FfiConverterULong.read(buf),
        )

    override fun allocationSize(value: BridgeCallDeliveryGrant) =
        (
            FfiConverterByteArray.allocationSize(value.opaque) +
                FfiConverterULong.allocationSize(value.remainingMillis)
        )

    override fun write(
        value: BridgeCallDeliveryGrant,
        buf: ByteBuffer,
    ) {
        // The byte array comes before the ULong, so read relies on FfiConverterByteArray consuming
        // exactly the bytes written here before it decodes remainingMillis.
        FfiConverterByteArray.write(value.opaque, buf)
        FfiConverterULong.write(value.remainingMillis, buf)
    }
}
