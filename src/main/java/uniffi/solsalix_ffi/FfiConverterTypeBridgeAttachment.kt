/*
 * Converts a BridgeAttachment to and from a ByteBuffer as ten fields laid end to end with no names
 * or tags between them, handing each field to its own converter, including a nested
 * BridgeTransferState. read rebuilds the record by position, allocationSize adds up the size each
 * converter reports for its field, and write emits the same fields in the same order, so all three
 * must list the fields identically.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeBridgeAttachment : FfiConverterRustBuffer<BridgeAttachment> {
    /**
     * Values go to the BridgeAttachment constructor by position, so this sequence must match
     * write's order; swapping the two adjacent String reads, or the two ULong reads near the end,
     * would silently exchange fields because nothing on the wire tells them apart.
     */
    override fun read(buf: ByteBuffer) =
        BridgeAttachment(
            FfiConverterByteArray.read(buf),
            FfiConverterUByte.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterTypeBridgeTransferState.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
        )

    override fun allocationSize(value: BridgeAttachment) =
        (
            FfiConverterByteArray.allocationSize(value.attachmentId) +
                FfiConverterUByte.allocationSize(value.kind) +
                FfiConverterULong.allocationSize(value.size) +
                FfiConverterString.allocationSize(value.mime) +
                FfiConverterString.allocationSize(value.filename) +
                FfiConverterOptionalString.allocationSize(value.blurhash) +
                FfiConverterTypeBridgeTransferState.allocationSize(value.transfer) +
                FfiConverterULong.allocationSize(value.partsTotal) +
                FfiConverterULong.allocationSize(value.partsDone) +
                FfiConverterBoolean.allocationSize(value.viewOnly)
        )

    override fun write(
        value: BridgeAttachment,
        buf: ByteBuffer,
    ) {
        FfiConverterByteArray.write(value.attachmentId, buf)
        FfiConverterUByte.write(value.kind, buf)
        FfiConverterULong.write(value.size, buf)
        FfiConverterString.write(value.mime, buf)
        FfiConverterString.write(value.filename, buf)
        FfiConverterOptionalString.write(value.blurhash, buf)
        FfiConverterTypeBridgeTransferState.write(value.transfer, buf)
        FfiConverterULong.write(value.partsTotal, buf)
        FfiConverterULong.write(value.partsDone, buf)
        FfiConverterBoolean.write(value.viewOnly, buf)
    }
}
