/*
 * Converts ParticipantView records to and from a ByteBuffer by handing each of its ten fields to
 * that field's own converter. read, allocationSize and write all walk the fields in one fixed
 * order. The buffer position advances as each field is consumed, so changing the order in one
 * method misaligns every later field. allocationSize lets a caller size a buffer before write
 * fills it.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeParticipantView: FfiConverterRustBuffer<ParticipantView> {
    override fun read(buf: ByteBuffer): ParticipantView {
        // Constructor arguments are positional, so their order must match the write order below
        // field for field.
        return ParticipantView(
            FfiConverterUByte.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterTypeSlotIndicator.read(buf),
            FfiConverterTypePriorityIndicator.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    /**
     * Totals each field converter's size, so it stays correct only while it covers the same fields
     * that write does.
     */
    override fun allocationSize(value: ParticipantView) = (
            FfiConverterUByte.allocationSize(value.slotIndex) +
            FfiConverterOptionalString.allocationSize(value.displayName) +
            FfiConverterBoolean.allocationSize(value.isOccupied) +
            FfiConverterBoolean.allocationSize(value.isSelf) +
            FfiConverterTypeSlotIndicator.allocationSize(value.indicator) +
            FfiConverterTypePriorityIndicator.allocationSize(value.priorityIndicator) +
            FfiConverterBoolean.allocationSize(value.noteAvailable) +
            FfiConverterUInt.allocationSize(value.unreadCount) +
            FfiConverterUInt.allocationSize(value.priorityUnacked) +
            FfiConverterUInt.allocationSize(value.priorityAcked)
    )

    override fun write(value: ParticipantView, buf: ByteBuffer) {
        FfiConverterUByte.write(value.slotIndex, buf)
        FfiConverterOptionalString.write(value.displayName, buf)
        FfiConverterBoolean.write(value.isOccupied, buf)
        FfiConverterBoolean.write(value.isSelf, buf)
        FfiConverterTypeSlotIndicator.write(value.indicator, buf)
        FfiConverterTypePriorityIndicator.write(value.priorityIndicator, buf)
        FfiConverterBoolean.write(value.noteAvailable, buf)
        FfiConverterUInt.write(value.unreadCount, buf)
        FfiConverterUInt.write(value.priorityUnacked, buf)
        FfiConverterUInt.write(value.priorityAcked, buf)
    }
}
