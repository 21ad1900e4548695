package uniffi.solsalix_ffi

/**
 * Timestamps are unsigned, so subtracting a later one from an earlier one wraps instead of going
 * negative.
 */
data class BridgeCallLine (
    var outgoing: kotlin.Boolean, 
    var outcome: BridgeCallOutcome, 
    var startedAtUnix: kotlin.ULong, 
    var talkFromUnix: kotlin.ULong, 
    var talkToUnix: kotlin.ULong
) {
    companion object
}
