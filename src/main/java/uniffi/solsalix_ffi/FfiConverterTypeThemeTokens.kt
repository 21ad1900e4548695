/*
 * Encodes ThemeTokens as nine strings followed by twelve unsigned ints in one fixed field order.
 * read rebuilds the object by passing each decoded value to the constructor by position, and write
 * emits the fields in the same order. allocationSize adds up each field's encoded size, so a
 * buffer of the right length can be prepared before write. All three methods must change together
 * when a field is added, removed or moved, or reads will misalign against the bytes the other side
 * wrote.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeThemeTokens : FfiConverterRustBuffer<ThemeTokens> {
    override fun read(buf: ByteBuffer): ThemeTokens {
        // The arguments are positional: the nine strings map to colorBackground through
        // colorButtonShadow, and the twelve UInts map to fontHeadingPt through
        // buttonShadowOffsetPt, matching the order in write. Swapping two reads of the same type
        // would still compile but would silently swap the values.
        return ThemeTokens(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    /**
     * The sum must cover exactly what write puts, with one term per field, or the buffer sized
     * from it will not match the written bytes.
     */
    override fun allocationSize(value: ThemeTokens) = (
            FfiConverterString.allocationSize(value.`colorBackground`) +
            FfiConverterString.allocationSize(value.`colorBackgroundVignette`) +
            FfiConverterString.allocationSize(value.`colorTextPrimary`) +
            FfiConverterString.allocationSize(value.`colorTextSecondary`) +
            FfiConverterString.allocationSize(value.`colorDisabled`) +
            FfiConverterString.allocationSize(value.`colorDanger`) +
            FfiConverterString.allocationSize(value.`colorSuccess`) +
            FfiConverterString.allocationSize(value.`colorBorder`) +
            FfiConverterString.allocationSize(value.`colorButtonShadow`) +
            FfiConverterUInt.allocationSize(value.`fontHeadingPt`) +
            FfiConverterUInt.allocationSize(value.`fontBodyPt`) +
            FfiConverterUInt.allocationSize(value.`fontCaptionPt`) +
            FfiConverterUInt.allocationSize(value.`fontInputPt`) +
            FfiConverterUInt.allocationSize(value.`screenPaddingPt`) +
            FfiConverterUInt.allocationSize(value.`listItemGapPt`) +
            FfiConverterUInt.allocationSize(value.`inputPaddingPt`) +
            FfiConverterUInt.allocationSize(value.`minTapTargetPt`) +
            FfiConverterUInt.allocationSize(value.`inputMaxHeightPt`) +
            FfiConverterUInt.allocationSize(value.`borderWidthPt`) +
            FfiConverterUInt.allocationSize(value.`buttonShadowRadiusPt`) +
            FfiConverterUInt.allocationSize(value.`buttonShadowOffsetPt`)
    )

    override fun write(value: ThemeTokens, buf: ByteBuffer) {
            // The strings go first, each through FfiConverterString, so their order here fixes
            // which color each string read in read receives.
            FfiConverterString.write(value.`colorBackground`, buf)
            FfiConverterString.write(value.`colorBackgroundVignette`, buf)
            FfiConverterString.write(value.`colorTextPrimary`, buf)
            FfiConverterString.write(value.`colorTextSecondary`, buf)
            FfiConverterString.write(value.`colorDisabled`, buf)
            FfiConverterString.write(value.`colorDanger`, buf)
            FfiConverterString.write(value.`colorSuccess`, buf)
            FfiConverterString.write(value.`colorBorder`, buf)
            FfiConverterString.write(value.`colorButtonShadow`, buf)
            // The numeric tokens start right after the ninth string, and read relies on this
            // boundary to switch from string decoding to UInt decoding.
            FfiConverterUInt.write(value.`fontHeadingPt`, buf)
            FfiConverterUInt.write(value.`fontBodyPt`, buf)
            FfiConverterUInt.write(value.`fontCaptionPt`, buf)
            FfiConverterUInt.write(value.`fontInputPt`, buf)
            FfiConverterUInt.write(value.`screenPaddingPt`, buf)
            FfiConverterUInt.write(value.`listItemGapPt`, buf)
            FfiConverterUInt.write(value.`inputPaddingPt`, buf)
            FfiConverterUInt.write(value.`minTapTargetPt`, buf)
            FfiConverterUInt.write(value.`inputMaxHeightPt`, buf)
            FfiConverterUInt.write(value.`borderWidthPt`, buf)
            FfiConverterUInt.write(value.`buttonShadowRadiusPt`, buf)
            FfiConverterUInt.write(value.`buttonShadowOffsetPt`, buf)
    }
}
