/*
 * Serializes a BridgeCallIceBody as a sequence of ICE candidates followed by the endOfCandidates
 * flag, and hands the whole list to the sequence converter.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeBridgeCallIceBody : FfiConverterRustBuffer<BridgeCallIceBody> {
    override fun read(buf: ByteBuffer) =
        BridgeCallIceBody(
            FfiConverterSequenceTypeBridgeCallIceCandidate.read(buf),
            FfiConverterBoolean.read(buf),
        )

    override fun allocationSize(value: BridgeCallIceBody) =
        (
            FfiConverterSequenceTypeBridgeCallIceCandidate.allocationSize(value.candidates) +
                FfiConverterBoolean.allocationSize(value.endOfCandidates)
        )

    override fun write(
        value: BridgeCallIceBody,
        buf: ByteBuffer,
    ) {
        // The list is written before the flag; even an empty candidates list goes through the
        // sequence converter, and the flag follows whatever that converter writes.
        FfiConverterSequenceTypeBridgeCallIceCandidate.write(value.candidates, buf)
        FfiConverterBoolean.write(value.endOfCandidates, buf)
    }
}
