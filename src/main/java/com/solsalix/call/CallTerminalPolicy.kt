/*
 * Stateless call-ending rules: when a failed call may be dismissed, which packets are terminal,
 * and which end packet a local hang-up sends.
 */
package com.solsalix.call

internal object CallTerminalPolicy {
    /**
     * True only with no live attempt, phase FAILED, a valid expected id, and a case-insensitive id
     * match; a null state id fails.
     */
    fun canDismiss(state: CallUiState, expectedCallId: String?, hasLiveAttempt: Boolean): Boolean =
        !hasLiveAttempt &&
            state.phase == CallPhase.FAILED &&
            CallIdToken.isValid(expectedCallId) &&
            state.callId?.equals(expectedCallId, ignoreCase = true) == true

    fun isTerminal(type: CallPacketType): Boolean = type in setOf(
        CallPacketType.DECLINE,
        CallPacketType.BUSY,
        CallPacketType.CANCEL,
        CallPacketType.HANGUP
    )

    fun maySendAfterEnd(type: CallPacketType): Boolean =
        isTerminal(type)

    /**
     * Example: the caller in OUTGOING sends CANCEL, the callee in INCOMING sends DECLINE, and any
     * other case sends HANGUP.
     */
    fun localEndPacket(initiatedLocally: Boolean, phase: CallPhase): CallPacketType = when {
        initiatedLocally && phase in setOf(
            CallPhase.CONFIRM_OUTGOING,
            CallPhase.FETCHING_MEDIA,
            CallPhase.OUTGOING
        ) -> CallPacketType.CANCEL
        !initiatedLocally && phase == CallPhase.INCOMING -> CallPacketType.DECLINE
        else -> CallPacketType.HANGUP
    }
}
