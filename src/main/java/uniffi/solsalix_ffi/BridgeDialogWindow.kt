package uniffi.solsalix_ffi

/**
 * A slice of one dialog's messages plus the index of its FIRST
 * message and the revision it was taken at.
 */
data class BridgeDialogWindow (
    var `firstIndex`: kotlin.UInt, 
    var `revision`: kotlin.ULong, 
    var `messages`: List<BridgeDialogMessage>
) {
    
    /**
     * Empty. With firstIndex 40, messages[2] is dialog message 42.
     */
    companion object
}
