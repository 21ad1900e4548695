package uniffi.solsalix_ffi

/**
 * One message of a direct dialog. `fromSelf` marks a message sent by
 * the local account; `clientTxnId` is the client-side transaction id
 * of the message.
 */
data class BridgeDialogMessage (
    var `fromSelf`: kotlin.Boolean, 
    var `text`: kotlin.String, 
    var `sentAtUnix`: kotlin.ULong, 
    var `isRead`: kotlin.Boolean, 
    var `delivery`: BridgeDeliveryState, 
    var `isPriority`: kotlin.Boolean, 
    var `acknowledged`: kotlin.Boolean, 
    var `acknowledgedAtUnix`: kotlin.ULong, 
    var `editable`: kotlin.Boolean, 
    var `call`: BridgeCallLine?, 
    var `vanishNoticeSecs`: kotlin.UInt?, 
    var `clientTxnId`: kotlin.ULong, 
    var `attachments`: List<BridgeAttachment>
) {
    
    /**
     * Empty, but lets extensions be declared on BridgeDialogMessage itself. Data-class equality
     * compares every field, so a read-state change alone makes messages unequal.
     */
    // The UI reads this name for the same value.
    val `sentAtUnix_s`: kotlin.ULong get() = `sentAtUnix`

    companion object
}
