/*
 * Holds one set of visual theme values in a mutable data class: nine colors kept as strings and
 * twelve sizes kept as unsigned integers whose names end in Pt. Equality, hashing, toString and
 * copy are generated from all twenty-one fields.
 */
package uniffi.solsalix_ffi

data class ThemeTokens (
    var `colorBackground`: kotlin.String, 
    var `colorBackgroundVignette`: kotlin.String, 
    var `colorTextPrimary`: kotlin.String, 
    var `colorTextSecondary`: kotlin.String, 
    var `colorDisabled`: kotlin.String, 
    var `colorDanger`: kotlin.String, 
    var `colorSuccess`: kotlin.String, 
    var `colorBorder`: kotlin.String, 
    var `colorButtonShadow`: kotlin.String, 
    var `fontHeadingPt`: kotlin.UInt, 
    var `fontBodyPt`: kotlin.UInt, 
    var `fontCaptionPt`: kotlin.UInt, 
    var `fontInputPt`: kotlin.UInt, 
    var `screenPaddingPt`: kotlin.UInt, 
    var `listItemGapPt`: kotlin.UInt, 
    var `inputPaddingPt`: kotlin.UInt, 
    var `minTapTargetPt`: kotlin.UInt, 
    var `inputMaxHeightPt`: kotlin.UInt, 
    var `borderWidthPt`: kotlin.UInt, 
    var `buttonShadowRadiusPt`: kotlin.UInt, 
    var `buttonShadowOffsetPt`: kotlin.UInt
) {
    /**
     * An empty companion object still lets extension members be declared on ThemeTokens.Companion.
     */
    companion object
}
