/*
 * Serializes a BridgeCallOfferBody as the grant bytes followed by the sdp String, the order that
 * read, allocationSize and write use alike.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeBridgeCallOfferBody : FfiConverterRustBuffer<BridgeCallOfferBody> {
    override fun read(buf: ByteBuffer) =
        BridgeCallOfferBody(
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
        )

    override fun allocationSize(value: BridgeCallOfferBody) =
        (
            FfiConverterByteArray.allocationSize(value.grant) +
                FfiConverterString.allocationSize(value.sdp)
        )

    override fun write(
        value: BridgeCallOfferBody,
        buf: ByteBuffer,
    ) {
        // grant must be written before sdp to match read, which decodes the byte array first.
        FfiConverterByteArray.write(value.grant, buf)
        FfiConverterString.write(value.sdp, buf)
    }
}
