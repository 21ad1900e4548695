/*
 * Declares what the call core needs from its host: scope comparison, time-budgeted signal sending,
 * TURN credentials, delivery grant issue and validation, attempt registration and clearing, and
 * restoring a scope from a reference. linkOutgoingAction, observe and recordCallLine have empty
 * default bodies, so an implementer may skip them and the other methods must be supplied.
 */
package com.solsalix.call

/** Host-side port used by the call core. */
interface CallHostPort {
    fun sameScope(left: CallScope, right: CallScope): Boolean

    fun send(scope: CallScope, signal: CallSignal, remainingBudgetMillis: Long): CallSendOutcome

    fun requestTurnCredentials(
        scope: CallScope,
        callId: ByteArray,
        grant: ByteArray,
    ): TurnCredentials?

    fun isCompatible(scope: CallScope): Boolean

    fun clearAttempt(scope: CallScope, callId: ByteArray): Boolean

    fun linkOutgoingAction(scope: CallScope, callId: ByteArray, originDiagnosticContext: String?) {}

    /** Diagnostics only. */
    fun observe(
        scope: CallScope,
        callId: ByteArray,
        event: CallObservation,
        reason: String? = null,
        initiatedLocally: Boolean? = null,
    ) {}

    /** Restores a scope from its reference. */
    fun restoreScope(reference: ByteArray): CallScope?

    fun validateDeliveryGrant(
        scope: CallScope,
        callId: ByteArray,
        grant: ByteArray,
    ): CallDeliveryGrant?

    fun registerAttempt(scope: CallScope, callId: ByteArray): Boolean

    fun issueDeliveryGrant(scope: CallScope, callId: ByteArray): CallDeliveryGrant?

    /** Records the finished call in the call history. */
    fun recordCallLine(
        scope: CallScope,
        callId: ByteArray,
        outgoing: Boolean,
        outcome: Int,
        startedAtMillis: Long,
        talkFromMillis: Long,
        talkToMillis: Long,
    ) {}
}
