/*
 * Converts SafeAnswer values to and from a byte buffer for the FFI layer. Each value is a 4-byte
 * Int tag from 1 to 18 that names the variant, followed by that variant's fields in a fixed order,
 * each encoded by its own converter. read switches on the tag to rebuild a variant, allocationSize
 * adds up the field sizes so a buffer can be sized first, and write emits the same tag and the
 * same field order. The three methods must stay in step because nothing in the stream marks where
 * one field ends: a reordered field or renumbered tag on one side makes every following byte be
 * misread.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeSafeAnswer : FfiConverterRustBuffer<SafeAnswer> {
    /**
     * Consumes the tag first, then reads the fields in exactly the order write produced them. Any
     * tag outside 1 to 18 throws a RuntimeException rather than guessing at a layout.
     */
    override fun read(buf: ByteBuffer): SafeAnswer = when (buf.getInt()) {
        1 -> SafeAnswer.Operation(
            FfiConverterByteArray.read(buf),
        )
        2 -> SafeAnswer.ArchiveStep(
            FfiConverterBoolean.read(buf),
        )
        3 -> SafeAnswer.Door(
            FfiConverterString.read(buf),
        )
        // DoorStatus reads a string and then a ULong, matching write. If they were swapped, the
        // string's bytes would be taken as the wait value.
        4 -> SafeAnswer.DoorStatus(
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
        )
        // ControlDone is referenced as a value rather than constructed, so tags 5 and 9 consume
        // only the 4-byte tag and return the single instance.
        5 -> SafeAnswer.ControlDone
        6 -> SafeAnswer.Details(
            FfiConverterTypeSafeDetails.read(buf),
        )
        // Versions and Page share one layout, a ULong revision then a sequence of rows then an
        // optional byte-array cursor, and differ only in the row type. Tags 7 and 12 alone tell
        // the reader which row converter to apply.
        7 -> SafeAnswer.Versions(
            FfiConverterULong.read(buf),
            FfiConverterSequenceTypeSafeVersion.read(buf),
            FfiConverterOptionalByteArray.read(buf),
        )
        8 -> SafeAnswer.TerminationDone(
            FfiConverterBoolean.read(buf),
        )
        9 -> SafeAnswer.Acknowledged
        10 -> SafeAnswer.Unlocked(
            FfiConverterBoolean.read(buf),
        )
        11 -> SafeAnswer.Request(
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
        )
        12 -> SafeAnswer.Page(
            FfiConverterULong.read(buf),
            FfiConverterSequenceTypeSafeDocument.read(buf),
            FfiConverterOptionalByteArray.read(buf),
        )
        13 -> SafeAnswer.Reader(
            FfiConverterTypeSafeReader.read(buf),
        )
        14 -> SafeAnswer.Sheet(
            FfiConverterByteArray.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
        )
        // The optional converter encodes a presence marker, so an absent verifiedAt stays distinct
        // from a zero value.
        15 -> SafeAnswer.ArchiveDate(
            FfiConverterOptionalLong.read(buf),
        )
        16 -> SafeAnswer.ImportRunning(
            FfiConverterByteArray.read(buf),
            FfiConverterULong.read(buf),
        )
        17 -> SafeAnswer.ImportSaved(
            FfiConverterByteArray.read(buf),
        )
        18 -> SafeAnswer.ImportIncomplete(
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
        )
        else -> throw RuntimeException("invalid enum value, something is very wrong!!")
    }

    // Size of the variant's fields plus 4 bytes for the Int variant tag
    override fun allocationSize(value: SafeAnswer): ULong = when(value) {
        is SafeAnswer.Operation -> (
            FfiConverterByteArray.allocationSize(value.`operation`)
        )
        is SafeAnswer.ArchiveStep -> (
            FfiConverterBoolean.allocationSize(value.`complete`)
        )
        is SafeAnswer.Door -> (
            FfiConverterString.allocationSize(value.`state`)
        )
        is SafeAnswer.DoorStatus -> (
            FfiConverterString.allocationSize(value.`state`) +
            FfiConverterULong.allocationSize(value.`waitMs`)
        )
        is SafeAnswer.ControlDone -> (
            0UL
        )
        is SafeAnswer.Details -> (
            FfiConverterTypeSafeDetails.allocationSize(value.`details`)
        )
        is SafeAnswer.Versions -> (
            FfiConverterULong.allocationSize(value.`revision`) +
            FfiConverterSequenceTypeSafeVersion.allocationSize(value.`rows`) +
            FfiConverterOptionalByteArray.allocationSize(value.`cursor`)
        )
        is SafeAnswer.TerminationDone -> (
            FfiConverterBoolean.allocationSize(value.`complete`)
        )
        is SafeAnswer.Acknowledged -> (
            0UL
        )
        is SafeAnswer.Unlocked -> (
            FfiConverterBoolean.allocationSize(value.`cleanupComplete`)
        )
        is SafeAnswer.Request -> (
            FfiConverterULong.allocationSize(value.`generation`) +
            FfiConverterULong.allocationSize(value.`number`)
        )
        is SafeAnswer.Page -> (
            FfiConverterULong.allocationSize(value.`revision`) +
            FfiConverterSequenceTypeSafeDocument.allocationSize(value.`rows`) +
            FfiConverterOptionalByteArray.allocationSize(value.`cursor`)
        )
        is SafeAnswer.Reader -> (
            FfiConverterTypeSafeReader.allocationSize(value.`reader`)
        )
        is SafeAnswer.Sheet -> (
            FfiConverterByteArray.allocationSize(value.`text`) +
            FfiConverterUInt.allocationSize(value.`firstGroup`) +
            FfiConverterUInt.allocationSize(value.`secondGroup`)
        )
        is SafeAnswer.ArchiveDate -> (
            FfiConverterOptionalLong.allocationSize(value.`verifiedAt`)
        )
        is SafeAnswer.ImportRunning -> (
            FfiConverterByteArray.allocationSize(value.`operation`) +
            FfiConverterULong.allocationSize(value.`bytes`)
        )
        is SafeAnswer.ImportSaved -> (
            FfiConverterByteArray.allocationSize(value.`document`)
        )
        is SafeAnswer.ImportIncomplete -> (
            FfiConverterByteArray.allocationSize(value.`operation`) +
            FfiConverterString.allocationSize(value.`reason`)
        )
    } + 4UL

    /**
     * Writes the tag and fields in the order read expects. The bytes written must not exceed
     * allocationSize for the same value, because a ByteBuffer put past its limit throws
     * BufferOverflowException instead of truncating.
     */
    override fun write(value: SafeAnswer, buf: ByteBuffer) {
        when(value) {
            is SafeAnswer.Operation -> {
                // These tag numbers must match the ones in read. Changing one on only one side
                // makes the receiver decode the wrong variant.
                buf.putInt(1)
                FfiConverterByteArray.write(value.`operation`, buf)
                Unit
            }
            is SafeAnswer.ArchiveStep -> {
                buf.putInt(2)
                FfiConverterBoolean.write(value.`complete`, buf)
                Unit
            }
            is SafeAnswer.Door -> {
                buf.putInt(3)
                FfiConverterString.write(value.`state`, buf)
                Unit
            }
            is SafeAnswer.DoorStatus -> {
                buf.putInt(4)
                FfiConverterString.write(value.`state`, buf)
                FfiConverterULong.write(value.`waitMs`, buf)
                Unit
            }
            is SafeAnswer.ControlDone -> {
                // Only the tag is written here, 4 bytes, which matches the 0UL plus 4 that
                // allocationSize reports for ControlDone.
                buf.putInt(5)
                Unit
            }
            is SafeAnswer.Details -> {
                buf.putInt(6)
                FfiConverterTypeSafeDetails.write(value.`details`, buf)
                Unit
            }
            is SafeAnswer.Versions -> {
                // The revision goes first, as a fixed 8 bytes, so the reader can find the start of
                // the variable-length row sequence that follows.
                buf.putInt(7)
                FfiConverterULong.write(value.`revision`, buf)
                FfiConverterSequenceTypeSafeVersion.write(value.`rows`, buf)
                FfiConverterOptionalByteArray.write(value.`cursor`, buf)
                Unit
            }
            is SafeAnswer.TerminationDone -> {
                buf.putInt(8)
                FfiConverterBoolean.write(value.`complete`, buf)
                Unit
            }
            is SafeAnswer.Acknowledged -> {
                buf.putInt(9)
                Unit
            }
            is SafeAnswer.Unlocked -> {
                buf.putInt(10)
                FfiConverterBoolean.write(value.`cleanupComplete`, buf)
                Unit
            }
            is SafeAnswer.Request -> {
                // Request writes tag 11 and then two 8-byte ULongs, 20 bytes in all. That equals
                // allocationSize: 8 + 8 + 4.
                buf.putInt(11)
                FfiConverterULong.write(value.`generation`, buf)
                FfiConverterULong.write(value.`number`, buf)
                Unit
            }
            is SafeAnswer.Page -> {
                buf.putInt(12)
                FfiConverterULong.write(value.`revision`, buf)
                FfiConverterSequenceTypeSafeDocument.write(value.`rows`, buf)
                FfiConverterOptionalByteArray.write(value.`cursor`, buf)
                Unit
            }
            is SafeAnswer.Reader -> {
                buf.putInt(13)
                FfiConverterTypeSafeReader.write(value.`reader`, buf)
                Unit
            }
            is SafeAnswer.Sheet -> {
                // The byte array carries its own length prefix, followed by two 4-byte UInts. For
                // a 10-byte text this comes to 4 + (4 + 10) + 4 + 4 = 26 bytes.
                buf.putInt(14)
                FfiConverterByteArray.write(value.`text`, buf)
                FfiConverterUInt.write(value.`firstGroup`, buf)
                FfiConverterUInt.write(value.`secondGroup`, buf)
                Unit
            }
            is SafeAnswer.ArchiveDate -> {
                buf.putInt(15)
                // verifiedAt may be null; the optional converter writes it with its presence
                // marker, so read gets back null rather than a default.
                FfiConverterOptionalLong.write(value.`verifiedAt`, buf)
                Unit
            }
            is SafeAnswer.ImportRunning -> {
                buf.putInt(16)
                FfiConverterByteArray.write(value.`operation`, buf)
                FfiConverterULong.write(value.`bytes`, buf)
                Unit
            }
            is SafeAnswer.ImportSaved -> {
                buf.putInt(17)
                FfiConverterByteArray.write(value.`document`, buf)
                Unit
            }
            is SafeAnswer.ImportIncomplete -> {
                // The operation bytes are written before the reason string, the same order read
                // uses for tag 18.
                buf.putInt(18)
                FfiConverterByteArray.write(value.`operation`, buf)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
        }
    }
}
