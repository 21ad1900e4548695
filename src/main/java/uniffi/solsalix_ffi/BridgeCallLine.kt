/*
 * Holds one call record as mutable fields: the direction flag, the outcome and three Unix
 * timestamps.
 */
package uniffi.solsalix_ffi

data class BridgeCallLine (
    var outgoing: kotlin.Boolean, 
    var outcome: BridgeCallOutcome, 
    var startedAtUnix: kotlin.ULong, 
    var talkFromUnix: kotlin.ULong, 
    var talkToUnix: kotlin.ULong
) {
    // The UI reads these names for the same values.
    val `startedAtUnix_s`: kotlin.ULong get() = `startedAtUnix`
    /**
     * These getters have no backing field, so each `_s` name follows its property even after it is
     * reassigned.
     */
    val `talkFromUnix_s`: kotlin.ULong get() = `talkFromUnix`
    val `talkToUnix_s`: kotlin.ULong get() = `talkToUnix`

    companion object
}
