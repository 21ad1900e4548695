package com.solsalix.call

import android.util.Log
import uniffi.solsalix_ffi.BridgeCallOwnerEventKind
import uniffi.solsalix_ffi.SolsalixBridge

/**
 * The owner's event loop: a daemon thread that takes the core's call events and hands them to the
 * owner. An event is acknowledged once handled; an incoming signal only once it is journaled, so
 * one the journal refused comes again after the next attach. The scopes of the events are kept by
 * the owner for the whole call, so the events are not destroyed here.
 */
internal object CallOwnerEvents {
    private const val WAIT_MS = 30_000uL

    fun start(bridge: SolsalixBridge, owner: AndroidCallOwner): Thread =
        Thread({ run(bridge, owner) }, "solsalix-call-events").apply {
            isDaemon = true
            start()
        }

    private fun run(bridge: SolsalixBridge, owner: AndroidCallOwner) {
        while (true) {
            try {
                val event = bridge.nextCallOwnerEvent(WAIT_MS) ?: continue
                if (handle(owner, event.event)) bridge.acknowledgeCallOwnerEvent(event.sequence)
            } catch (failure: Exception) {
                Log.e("SOLSALIX_CALL", "call event failed", failure)
                Thread.sleep(1_000)
            }
        }
    }

    internal fun handle(owner: AndroidCallOwner, kind: BridgeCallOwnerEventKind): Boolean {
        when (kind) {
            is BridgeCallOwnerEventKind.OutgoingRequested ->
                owner.onOutgoingRequested(BridgeCallScope(kind.scope), kind.peerName, kind.originDiagnosticContext)
            is BridgeCallOwnerEventKind.IncomingSignal -> {
                val p = kind.packet
                val signal = CallSignal(
                    p.packetType.toDomain(), p.callId, p.directionSequence.toLong(), p.negotiationRevision.toInt(), p.body,
                )
                return owner.onIncomingSignal(
                    IncomingCallSignal(BridgeCallScope(kind.scope), kind.peerName, signal, kind.incomingWinsSimultaneousCall),
                )
            }
            is BridgeCallOwnerEventKind.ScopeDestroyed -> owner.onScopeDestroyed(BridgeCallScope(kind.scope))
            is BridgeCallOwnerEventKind.UserAction -> owner.onUserAction(kind.v1.toDomain())
        }
        return true
    }
}
