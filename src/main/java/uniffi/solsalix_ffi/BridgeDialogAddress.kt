/*
 * Addresses a dialog by a group id and two peer strings.
 */
package uniffi.solsalix_ffi

data class BridgeDialogAddress (
    var `groupId`: kotlin.String, 
    var `peerLo`: kotlin.String, 
    var `peerHi`: kotlin.String
) {
    companion object
}
