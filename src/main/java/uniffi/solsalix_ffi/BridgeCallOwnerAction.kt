/*
 * Enumerates the six call actions available to the owner.
 */
package uniffi.solsalix_ffi

enum class BridgeCallOwnerAction {
    
    CONFIRM_OUTGOING,
    CANCEL_OUTGOING,
    ANSWER_INCOMING,
    DECLINE_INCOMING,
    END_CURRENT,
    TOGGLE_MUTE;
    companion object
}
