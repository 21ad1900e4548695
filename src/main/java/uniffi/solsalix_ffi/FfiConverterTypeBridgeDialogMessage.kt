/*
 * Serializes BridgeDialogMessage as thirteen fields laid back to back in one buffer, handing each
 * to a field converter: the enum delivery state, an optional call line, an optional unsigned int
 * and a sequence of attachments among them. read, allocationSize and write all walk the same field
 * order, and read passes values to the constructor by position, so a change in one list needs the
 * same change in the other two.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeDialogMessage : FfiConverterRustBuffer<BridgeDialogMessage> {
    override fun read(buf: ByteBuffer): BridgeDialogMessage {
        // Arguments map by position, and several Boolean and ULong fields sit side by side, so a
        // swap would still compile and decode without error but put values in the wrong
        // properties.
        return BridgeDialogMessage(
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterTypeBridgeDeliveryState.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalTypeBridgeCallLine.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterSequenceTypeBridgeAttachment.read(buf),
        )
    }

    /**
     * Must equal the bytes write produces for the same value; the text string and the attachments
     * sequence add sizes that vary with the value.
     */
    override fun allocationSize(value: BridgeDialogMessage) = (
            FfiConverterBoolean.allocationSize(value.fromSelf) + FfiConverterString.allocationSize(
                value.text
            ) + FfiConverterULong.allocationSize(value.sentAtUnix) + FfiConverterBoolean.allocationSize(
                value.isRead
            ) + FfiConverterTypeBridgeDeliveryState.allocationSize(value.delivery) + FfiConverterBoolean.allocationSize(
                value.isPriority
            ) + FfiConverterBoolean.allocationSize(value.acknowledged) + FfiConverterULong.allocationSize(
                value.acknowledgedAtUnix
            ) + FfiConverterBoolean.allocationSize(value.editable) + FfiConverterOptionalTypeBridgeCallLine.allocationSize(
                value.call
            ) + FfiConverterOptionalUInt.allocationSize(value.vanishNoticeSecs) + FfiConverterULong.allocationSize(
                value.clientTxnId
            ) + FfiConverterSequenceTypeBridgeAttachment.allocationSize(value.attachments)
            )

    override fun write(value: BridgeDialogMessage, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.fromSelf, buf)
        FfiConverterString.write(value.text, buf)
        FfiConverterULong.write(value.sentAtUnix, buf)
        FfiConverterBoolean.write(value.isRead, buf)
        // Delivery is written through its enum converter as a 4-byte ordinal plus one.
        FfiConverterTypeBridgeDeliveryState.write(value.delivery, buf)
        FfiConverterBoolean.write(value.isPriority, buf)
        FfiConverterBoolean.write(value.acknowledged, buf)
        FfiConverterULong.write(value.acknowledgedAtUnix, buf)
        FfiConverterBoolean.write(value.editable, buf)
        FfiConverterOptionalTypeBridgeCallLine.write(value.call, buf)
        FfiConverterOptionalUInt.write(value.vanishNoticeSecs, buf)
        FfiConverterULong.write(value.clientTxnId, buf)
        FfiConverterSequenceTypeBridgeAttachment.write(value.attachments, buf)
    }
}
