/*
 * Serializes a BridgePriorityMonitorRow as the sender slot followed by the recipient slots,
 * delegating to the UInt and sequence-of-UInt converters.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeBridgePriorityMonitorRow: FfiConverterRustBuffer<BridgePriorityMonitorRow> {
    override fun read(buf: ByteBuffer): BridgePriorityMonitorRow {
        return BridgePriorityMonitorRow(
            senderSlot = FfiConverterUInt.read(buf),
            recipientSlots = FfiConverterSequenceUInt.read(buf),
        )
    }

    /**
     * The size is the sum of both parts, so it grows with the number of recipient slots.
     */
    override fun allocationSize(value: BridgePriorityMonitorRow) = (
            FfiConverterUInt.allocationSize(value.senderSlot) +
            FfiConverterSequenceUInt.allocationSize(value.recipientSlots)
    )

    override fun write(value: BridgePriorityMonitorRow, buf: ByteBuffer) {
        FfiConverterUInt.write(value.senderSlot, buf)
        FfiConverterSequenceUInt.write(value.recipientSlots, buf)
    }
}
