/*
 * The lifecycle states of a call, from hidden through active to ending or failed.
 */
package com.solsalix.call

/**
 * Фаза жизненного цикла звонка.
 */
enum class CallPhase {
    HIDDEN,
    CONFIRM_OUTGOING,
    FETCHING_MEDIA,
    OUTGOING,
    INCOMING,
    ANSWERING,
    CONNECTING,
    RECONNECTING,
    ACTIVE,
    ENDING,
    FAILED,
}
