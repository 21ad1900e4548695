package uniffi.solsalix_ffi

/** The trickle-ICE body. */
public data class BridgeCallIceBody(
    /** The trickle candidates. */
    public var `candidates`: List<BridgeCallIceCandidate>,
    /** Whether ICE gathering is complete. */
    public var `endOfCandidates`: kotlin.Boolean,
) {
    /**
     * Empty companion lets extension functions be called on BridgeCallIceBody itself.
     */
    public companion object
}
