/*
 * Packs SafeDetails into a buffer field by field: three byte arrays, two strings, two ULong values
 * and an optional ULong, each through its own converter. Fields carry no tags, so read,
 * allocationSize and write must list them in one shared order.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSafeDetails: FfiConverterRustBuffer<SafeDetails> {
    override fun read(buf: ByteBuffer): SafeDetails {
        // Arguments go to the SafeDetails constructor by position, so this order must match its
        // parameters and the write order. The three byte arrays sit side by side, so reordering
        // them would swap them silently.
        return SafeDetails(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterOptionalULong.read(buf),
        )
    }

    override fun allocationSize(value: SafeDetails) = (
            FfiConverterByteArray.allocationSize(value.document) +
            FfiConverterByteArray.allocationSize(value.version) +
            FfiConverterByteArray.allocationSize(value.representation) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterString.allocationSize(value.mediaType) +
            FfiConverterULong.allocationSize(value.size) +
            FfiConverterULong.allocationSize(value.modifiedMs) +
            FfiConverterOptionalULong.allocationSize(value.trashDeadline)
    )

    override fun write(value: SafeDetails, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.document, buf)
            FfiConverterByteArray.write(value.version, buf)
            FfiConverterByteArray.write(value.representation, buf)
            FfiConverterString.write(value.name, buf)
            FfiConverterString.write(value.mediaType, buf)
            FfiConverterULong.write(value.size, buf)
            FfiConverterULong.write(value.modifiedMs, buf)
            // trashDeadline is written last and read last, and its optional converter decides how
            // an absent deadline is laid out.
            FfiConverterOptionalULong.write(value.trashDeadline, buf)
    }
}
