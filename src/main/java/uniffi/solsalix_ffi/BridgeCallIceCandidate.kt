package uniffi.solsalix_ffi

/** One ICE candidate. */
public data class BridgeCallIceCandidate(
    /** The candidate's media id. */
    public var `mid`: kotlin.String,
    /** The candidate m-line index. */
    public var `mLineIndex`: kotlin.UInt,
    /** The SDP candidate line. */
    public var `candidate`: kotlin.String,
) {
    /**
     * Empty companion lets extension functions be called on BridgeCallIceCandidate itself.
     */
    public companion object
}
