package uniffi.solsalix_ffi

// Outgoing descriptor for one local file picked by the user.
data class BridgeOutgoingAttachment (
    // Path to a single local file.
    var path: kotlin.String,
    // Display/filename plaintext; may be null.
    var displayName: kotlin.String?,
    // View-once marker.
    var viewOnly: kotlin.Boolean = false,
) {
    /**
     * Empty companion lets callers add extension members such as
     * BridgeOutgoingAttachment.Companion functions.
     */
    companion object
}
