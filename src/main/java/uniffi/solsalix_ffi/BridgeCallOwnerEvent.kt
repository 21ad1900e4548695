/*
 * Pairs an owner event kind with a sequence number and can be disposed.
 */
package uniffi.solsalix_ffi

data class BridgeCallOwnerEvent (
    var sequence: kotlin.ULong, 
    var event: BridgeCallOwnerEventKind
) : Disposable  {
    /**
     * Passes both fields, sequence first, to Disposable.destroy in one call.
     */
    override fun destroy() {
        Disposable.destroy(
            this.sequence, 
            this.event, 
        )
    }
    companion object
}
