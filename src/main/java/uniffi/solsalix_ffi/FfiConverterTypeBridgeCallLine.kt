/*
 * Serializes a BridgeCallLine as an outgoing flag, a BridgeCallOutcome and three ULong timestamps,
 * in the order that read, allocationSize and write all share.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeBridgeCallLine : FfiConverterRustBuffer<BridgeCallLine> {
    /**
     * The three ULong reads look alike on the wire, so only their order, matched against write,
     * decides which timestamp field each value lands in; reordering them here or in write would
     * shift values between fields with no error.
     */
    override fun read(buf: ByteBuffer) =
        BridgeCallLine(
            FfiConverterBoolean.read(buf),
            FfiConverterTypeBridgeCallOutcome.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
        )

    override fun allocationSize(value: BridgeCallLine) =
        (
            FfiConverterBoolean.allocationSize(value.outgoing) +
                FfiConverterTypeBridgeCallOutcome.allocationSize(value.outcome) +
                FfiConverterULong.allocationSize(value.startedAtUnix) +
                FfiConverterULong.allocationSize(value.talkFromUnix) +
                FfiConverterULong.allocationSize(value.talkToUnix)
        )

    override fun write(
        value: BridgeCallLine,
        buf: ByteBuffer,
    ) {
        FfiConverterBoolean.write(value.outgoing, buf)
        FfiConverterTypeBridgeCallOutcome.write(value.outcome, buf)
        FfiConverterULong.write(value.startedAtUnix, buf)
        FfiConverterULong.write(value.talkFromUnix, buf)
        FfiConverterULong.write(value.talkToUnix, buf)
    }
}
