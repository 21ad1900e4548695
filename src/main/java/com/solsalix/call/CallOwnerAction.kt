/*
 * The commands a call overlay can emit for outgoing, incoming and current calls.
 */
package com.solsalix.call

/**
 * Действия администратора звонков.
 */
enum class CallOwnerAction {
    CONFIRM_OUTGOING,
    CANCEL_OUTGOING,
    ANSWER_INCOMING,
    DECLINE_INCOMING,
    END_CURRENT,
    TOGGLE_MUTE,
    TOGGLE_SPEAKER,
    CHOOSE_AUDIO_ROUTE,
    DISMISS_TERMINAL,
}
