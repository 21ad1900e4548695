/*
 * Converts a BridgeCallPacket to and from a buffer as six fields in fixed order: packet type,
 * callId, targetPid, directionSequence, negotiationRevision and body, each through its own
 * converter.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeBridgeCallPacket : FfiConverterRustBuffer<BridgeCallPacket> {
    override fun read(buf: ByteBuffer): BridgeCallPacket {
        return BridgeCallPacket(
            FfiConverterTypeBridgeCallPacketType.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    /**
     * The total is the sum of the six field sizes. The packet type always adds 4 bytes, while the
     * three byte-array fields vary with their contents.
     */
    override fun allocationSize(value: BridgeCallPacket) = (
            FfiConverterTypeBridgeCallPacketType.allocationSize(value.packetType)
                    + FfiConverterByteArray.allocationSize(value.callId)
                    + FfiConverterByteArray.allocationSize(value.targetPid)
                    + FfiConverterULong.allocationSize(value.directionSequence)
                    + FfiConverterUInt.allocationSize(value.negotiationRevision)
                    + FfiConverterByteArray.allocationSize(value.body)
            )

    /**
     * Write order mirrors read. targetPid sits between callId and directionSequence, and it is the
     * one field that BridgeCallSignal does not carry.
     */
    override fun write(value: BridgeCallPacket, buf: ByteBuffer) {
        FfiConverterTypeBridgeCallPacketType.write(value.packetType, buf)
        FfiConverterByteArray.write(value.callId, buf)
        FfiConverterByteArray.write(value.targetPid, buf)
        FfiConverterULong.write(value.directionSequence, buf)
        FfiConverterUInt.write(value.negotiationRevision, buf)
        FfiConverterByteArray.write(value.body, buf)
    }
}
