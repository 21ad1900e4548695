package uniffi.solsalix_ffi

/**
 * Snapshot of a whole direct dialog: its address, all of its messages
 * and the revision they belong to.
 */
data class BridgeDialogSnapshot (
    var `address`: BridgeDialogAddress, 
    var `messages`: List<BridgeDialogMessage>, 
    var `revision`: kotlin.ULong
) {
    
    /**
     * Empty. Data-class equality includes the revision as well as every message.
     */
    companion object
}
