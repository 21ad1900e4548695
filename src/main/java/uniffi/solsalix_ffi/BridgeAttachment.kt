package uniffi.solsalix_ffi

/** One attachment as a flat view model. */
public data class BridgeAttachment(
    public var `attachmentId`: kotlin.ByteArray,
    public var `kind`: kotlin.UByte,
    public var `size`: kotlin.ULong,
    public var `mime`: kotlin.String,
    public var `filename`: kotlin.String,
    public var `blurhash`: kotlin.String?,
    public var `transfer`: BridgeTransferState,
    public var `partsTotal`: kotlin.ULong,
    public var `partsDone`: kotlin.ULong,
    public var `viewOnly`: kotlin.Boolean,
) {
    // The UI reads this name for the same value.
    val `size_s`: kotlin.ULong get() = `size`

    /**
     * Empty so extensions can attach to the type; data equality compares attachmentId by array
     * reference, not content.
     */
    public companion object
}
