/*
 * Pairs a dialog address with a revision number and a terminal flag.
 */
package uniffi.solsalix_ffi

data class BridgeDialogChange (
    var `address`: BridgeDialogAddress, 
    var `revision`: kotlin.ULong, 
    var `terminal`: kotlin.Boolean
) {
    companion object
}
