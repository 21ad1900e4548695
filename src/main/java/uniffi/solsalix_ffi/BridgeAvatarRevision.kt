package uniffi.solsalix_ffi

/** An avatar slot index and its revision. */
public data class BridgeAvatarRevision(
    public var `slotIndex`: kotlin.UByte,
    public var `revision`: kotlin.ULong,
) {
    /**
     * Empty companion lets extension functions be called on BridgeAvatarRevision itself.
     */
    public companion object
}
