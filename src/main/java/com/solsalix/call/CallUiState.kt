/*
 * Immutable snapshot of the call screen; the defaults describe a hidden call with no peer, id,
 * message or audio routes.
 */
package com.solsalix.call

data class CallUiState(
    val phase: CallPhase = CallPhase.HIDDEN,
    val peerName: String = "",
    val callId: String? = null,
    val muted: Boolean = false,
    val systemMuted: Boolean = false,
    val message: String = "",
    val speakerActive: Boolean = false,
    val audioRoutes: List<CallAudioRoute> = emptyList()
) {
    val visible: Boolean get() = phase != CallPhase.HIDDEN
}
