/*
 * Names five delivery states: sending, pending, sent, failed and received.
 */
package uniffi.solsalix_ffi

enum class BridgeDeliveryState {
    SENDING,PENDING,SENT,FAILED,RECEIVED;
    companion object
}
