/*
 * Serializes a BridgeCallIceCandidate as mid, mLineIndex and candidate in that order, two Strings
 * around a UInt, and read, allocationSize and write each follow this layout.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeBridgeCallIceCandidate : FfiConverterRustBuffer<BridgeCallIceCandidate> {
    /**
     * The three values are passed by position, so the first String read here lines up with mid and
     * the last with candidate, mirroring write.
     */
    override fun read(buf: ByteBuffer) =
        BridgeCallIceCandidate(
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
        )

    override fun allocationSize(value: BridgeCallIceCandidate) =
        (
            FfiConverterString.allocationSize(value.mid) +
                FfiConverterUInt.allocationSize(value.mLineIndex) +
                FfiConverterString.allocationSize(value.candidate)
        )

    override fun write(
        value: BridgeCallIceCandidate,
        buf: ByteBuffer,
    ) {
        FfiConverterString.write(value.mid, buf)
        FfiConverterUInt.write(value.mLineIndex, buf)
        FfiConverterString.write(value.candidate, buf)
    }
}
