package uniffi.solsalix_ffi

// Transfer state every adapter must be able to render.
enum class BridgeTransferState {
    /**
     * A `when` expression used for rendering must cover all ten states or add an else branch.
     */
    PREPARING,
    UPLOADING,
    COMMITTED,
    DESCRIPTOR_ACCEPTED_BY_RELAY,
    ANNOUNCED,
    DOWNLOADING,
    READY,
    FAILED,
    CANCELLED,
    UNAVAILABLE,
    ;
    companion object
}
