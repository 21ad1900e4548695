/*
 * Encodes SafeDocument as six untagged fields in a row: id bytes, name, modification time,
 * conflict flag, optional trash deadline and optional group. Decoding goes only by position, so
 * all three methods here must keep that order.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSafeDocument: FfiConverterRustBuffer<SafeDocument> {
    override fun read(buf: ByteBuffer): SafeDocument {
        // Values reach the SafeDocument constructor by position, so its parameter order must match
        // the write order below.
        return SafeDocument(
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * The total is the sum of each field's own size, so a new field must be added here as well as
     * in read and write.
     */
    override fun allocationSize(value: SafeDocument) = (
            FfiConverterByteArray.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterULong.allocationSize(value.modifiedMs) +
            FfiConverterBoolean.allocationSize(value.conflict) +
            FfiConverterOptionalULong.allocationSize(value.trashDeadline) +
            FfiConverterOptionalString.allocationSize(value.group)
    )

    override fun write(value: SafeDocument, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.id, buf)
            FfiConverterString.write(value.name, buf)
            FfiConverterULong.write(value.modifiedMs, buf)
            FfiConverterBoolean.write(value.conflict, buf)
            FfiConverterOptionalULong.write(value.trashDeadline, buf)
            FfiConverterOptionalString.write(value.group, buf)
    }
}
