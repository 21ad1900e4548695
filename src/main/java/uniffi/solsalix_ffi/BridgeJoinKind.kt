package uniffi.solsalix_ffi

/**
 * Kind of a join flow.
 */
enum class BridgeJoinKind {
    /**
     * A group invite flow.
     */
    GROUP,
    /**
     * Channel `+1` flow.
     */
    CHANNEL_PLUS_ONE;

    /**
     * Empty; extensions declared on BridgeJoinKind attach here. GROUP has ordinal 0.
     */
    companion object
}
