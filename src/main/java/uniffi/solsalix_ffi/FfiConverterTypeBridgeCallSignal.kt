/*
 * Converts a BridgeCallSignal using the BridgeCallPacket layout without targetPid: packet type,
 * callId, directionSequence, negotiationRevision, then body, each via its field converter.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeBridgeCallSignal : FfiConverterRustBuffer<BridgeCallSignal> {
    override fun read(buf: ByteBuffer): BridgeCallSignal {
        return BridgeCallSignal(
            FfiConverterTypeBridgeCallPacketType.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    /**
     * Size is the sum of the five field sizes, and only the packet type is fixed, at 4 bytes.
     */
    override fun allocationSize(value: BridgeCallSignal) = (
            FfiConverterTypeBridgeCallPacketType.allocationSize(value.packetType)
                    + FfiConverterByteArray.allocationSize(value.callId)
                    + FfiConverterULong.allocationSize(value.directionSequence)
                    + FfiConverterUInt.allocationSize(value.negotiationRevision)
                    + FfiConverterByteArray.allocationSize(value.body)
            )

    /**
     * Fields go out in the order read consumes them, so read takes them back in the same sequence.
     */
    override fun write(value: BridgeCallSignal, buf: ByteBuffer) {
        FfiConverterTypeBridgeCallPacketType.write(value.packetType, buf)
        FfiConverterByteArray.write(value.callId, buf)
        FfiConverterULong.write(value.directionSequence, buf)
        FfiConverterUInt.write(value.negotiationRevision, buf)
        FfiConverterByteArray.write(value.body, buf)
    }
}
