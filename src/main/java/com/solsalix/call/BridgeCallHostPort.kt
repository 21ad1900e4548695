/*
 * Adapts the app's CallHostPort contract onto the generated SolsalixBridge, converting domain
 * enums, nullable strings and millisecond values into the bridge's types and wrapping the results
 * back into domain objects. Most scoped operations first unwrap the CallScope through port; a
 * scope that is not a BridgeCallScope gets false, null, a silent return or Rejected, and the
 * bridge is never called. observe and linkOutgoingAction ignore the scope and go straight to the
 * bridge. recordCallLine can also post a missed-call notification through the held Context.
 */
package com.solsalix.call

import android.content.Context
import com.solsalix.notifications.SolsalixNotifications
import uniffi.solsalix_ffi.BridgeCallObservation
import uniffi.solsalix_ffi.BridgeCallOutcome
import uniffi.solsalix_ffi.BridgeCallSignal
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ScopedCallHostPort

internal class BridgeCallHostPort(
    private val bridge: SolsalixBridge,
    /** Only for the missed-call notification. */
    private val context: Context,
) : CallHostPort {

    override fun observe(scope: CallScope, callId: ByteArray, event: CallObservation, reason: String?, initiatedLocally: Boolean?) {
        // valueOf matches the FFI constant by name, so a domain observation with no same-named
        // bridge constant throws IllegalArgumentException; a null reason is passed as an empty
        // string.
        bridge.recordCallObservation(callId, BridgeCallObservation.valueOf(event.name), reason ?: "", initiatedLocally)
    }

    override fun linkOutgoingAction(scope: CallScope, callId: ByteArray, originDiagnosticContext: String?) {
        bridge.linkCallAction(callId, originDiagnosticContext ?: "")
    }

    /**
     * Safe cast: any CallScope implementation other than BridgeCallScope yields null, which the
     * callers below turn into their "no port" result.
     */
    private fun port(scope: CallScope): ScopedCallHostPort? = (scope as? BridgeCallScope)?.port

    /**
     * Compares reference bytes rather than object identity, so two separate scope instances with
     * equal references count as the same scope.
     */
    override fun sameScope(left: CallScope, right: CallScope): Boolean =
        left.opaqueStorageReference().contentEquals(right.opaqueStorageReference())

    override fun isCompatible(scope: CallScope): Boolean {
        val p = port(scope) ?: return false
        return bridge.callScopeIsCompatible(p)
    }

    override fun issueDeliveryGrant(scope: CallScope, callId: ByteArray): CallDeliveryGrant? {
        // Null covers both a foreign scope and the bridge declining to issue a grant.
        val g = port(scope)?.let { bridge.issueCallDeliveryGrant(it, callId) } ?: return null
        return CallDeliveryGrant(g.opaque, g.remainingMillis.toLong())
    }

    override fun validateDeliveryGrant(scope: CallScope, callId: ByteArray, grant: ByteArray): CallDeliveryGrant? {
        val g = port(scope)?.let { bridge.validateCallDeliveryGrant(it, callId, grant) } ?: return null
        return CallDeliveryGrant(g.opaque, g.remainingMillis.toLong())
    }

    override fun requestTurnCredentials(scope: CallScope, callId: ByteArray, grant: ByteArray): TurnCredentials? {
        val c = port(scope)?.let { bridge.requestCallTurnCredentials(it, callId, grant) } ?: return null
        // The caller's grant bytes are carried into the credentials alongside the bridge's URLs,
        // username, password and expiry.
        return TurnCredentials(grant, c.urls, c.username, c.password, c.expiresAt.toLong())
    }

    /**
     * Comparing with true maps the null from a foreign scope to false.
     */
    override fun registerAttempt(scope: CallScope, callId: ByteArray): Boolean =
        port(scope)?.let { bridge.registerCallAttempt(it, callId) } == true

    override fun clearAttempt(scope: CallScope, callId: ByteArray): Boolean =
        port(scope)?.let { bridge.clearCallAttempt(it, callId) } == true

    override fun recordCallLine(scope: CallScope, callId: ByteArray, outgoing: Boolean, outcome: Int, startedAtMillis: Long, talkFromMillis: Long, talkToMillis: Long) {
        val p = port(scope) ?: return
        // Integer outcome codes: 0 talked, 1 missed, 2 declined; every other value, negative ones
        // included, falls to CANCELLED.
        val o = when (outcome) {
            0 -> BridgeCallOutcome.TALKED
            1 -> BridgeCallOutcome.MISSED
            2 -> BridgeCallOutcome.DECLINED
            else -> BridgeCallOutcome.CANCELLED
        }
        // Times go to the bridge as whole seconds by integer division, e.g. 1_699_999 ms becomes
        // 1699 s; inserted reports whether the bridge added a new line.
        val inserted = bridge.recordCallLine(
            p,
            callId,
            outgoing,
            o,
            (startedAtMillis / 1000).toULong(),
            (talkFromMillis / 1000).toULong(),
            (talkToMillis / 1000).toULong(),
        )
        // Only freshly inserted incoming missed calls notify.
        if (inserted && !outgoing && outcome == 1) {
            // The notification text comes from the bridge's translation lookup for the call-missed
            // key.
            SolsalixNotifications.sendMissedCall(context, bridge.i18nT("chat.call_missed"))
        }
    }

    /** Storage references are opaque and never interpreted by this adapter. */
    override fun restoreScope(reference: ByteArray): CallScope? =
        bridge.restoreCallScope(reference)?.let { BridgeCallScope(it) }

    /**
     * A negative budget is clamped to 0 before the unsigned conversion, e.g. -5 becomes 0 rather
     * than wrapping to a huge value.
     */
    override fun send(scope: CallScope, signal: CallSignal, remainingBudgetMillis: Long): CallSendOutcome {
        val p = port(scope) ?: return CallSendOutcome.Rejected
        // The bridge's outcome is mapped case by case; a RetryLater delay is capped at
        // Long.MAX_VALUE so the conversion to Long cannot turn negative.
        return when (
            val result = bridge.sendCallPacketOutcome(
                p,
                BridgeCallSignal(
                    packetType = signal.type.toFfi(),
                    callId = signal.callId,
                    directionSequence = signal.directionSequence.toULong(),
                    negotiationRevision = signal.revision.toUInt(),
                    body = signal.body,
                ),
                remainingBudgetMillis.coerceAtLeast(0).toULong(),
            )
        ) {
            is uniffi.solsalix_ffi.CallSendOutcome.Accepted -> CallSendOutcome.Accepted
            is uniffi.solsalix_ffi.CallSendOutcome.RetryLater -> CallSendOutcome.RetryLater(
                result.retryAfterMillis.coerceAtMost(Long.MAX_VALUE.toULong()).toLong(),
            )
            is uniffi.solsalix_ffi.CallSendOutcome.Rejected -> CallSendOutcome.Rejected
        }
    }
}
