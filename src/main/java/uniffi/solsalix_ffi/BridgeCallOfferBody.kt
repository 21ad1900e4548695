/*
 * Carries a call offer as a grant byte array plus an SDP string.
 */
package uniffi.solsalix_ffi

data class BridgeCallOfferBody (
    var grant: kotlin.ByteArray, 
    var sdp: kotlin.String
) {
    companion object
}
