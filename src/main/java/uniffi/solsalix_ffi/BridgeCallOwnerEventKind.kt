/*
 * Events a bridge call owner can receive: an outgoing call request, an incoming signal packet, a
 * scope that was destroyed, or a user action. Calling destroy() on any event checks which variant
 * it is and passes that variant's fields to Disposable.destroy, so each event releases its own
 * payload.
 */
package uniffi.solsalix_ffi

sealed class BridgeCallOwnerEventKind : Disposable {
    data class OutgoingRequested(
        val scope: ScopedCallHostPort,
        val peerName: String,
        val originDiagnosticContext: String?,
    ) : BridgeCallOwnerEventKind() {
        companion object
    }

    data class IncomingSignal(
        val scope: ScopedCallHostPort,
        val packet: BridgeCallPacket,
        val peerName: String,
        val incomingWinsSimultaneousCall: Boolean,
    ) : BridgeCallOwnerEventKind() {
        companion object
    }

    data class ScopeDestroyed(
        val scope: ScopedCallHostPort,
    ) : BridgeCallOwnerEventKind() {
        companion object
    }

    data class UserAction(
        val v1: BridgeCallOwnerAction
    ) : BridgeCallOwnerEventKind() {
        companion object
    }

    /**
     * Each branch passes exactly the fields of its own variant, so a field added to a variant must
     * also be added to its branch here to be released.
     */
    override fun destroy() {
        when (this) {
            is OutgoingRequested -> {
                Disposable.destroy(this.scope, this.peerName, this.originDiagnosticContext)
            }
            is IncomingSignal -> {
                Disposable.destroy(this.scope, this.packet, this.peerName, this.incomingWinsSimultaneousCall)
            }
            is ScopeDestroyed -> {
                Disposable.destroy(this.scope)
            }
            is UserAction -> {
                Disposable.destroy(this.v1)
            }
        }
    }

    companion object

}
