/*
 * Call-phase milestones reported to observers: call start, answer, description and ICE events,
 * audio focus, and final outcomes.
 */
package com.solsalix.call

/**
 * High-signal call-phase facts reported to observers.
 */
enum class CallObservation {
    OUTGOING_REQUESTED,
    INCOMING_RECEIVED,
    INCOMING_PRESENTED,
    ANSWER_REQUESTED,
    LOCAL_DESCRIPTION_SET,
    REMOTE_DESCRIPTION_SET,
    ICE_CONNECTED,
    ICE_DISCONNECTED,
    AUDIO_FOCUS_GRANTED,
    AUDIO_FOCUS_LOST,
    ACTIVE,
    ENDED,
    FAILED,
}
