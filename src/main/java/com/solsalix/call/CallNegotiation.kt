package com.solsalix.call

/**
 * Tracks one offer generation: local description sent, remote description
 * applied, and connectivity. Ready only when all three hold.
 */
class CallNegotiation {
    var localDescriptionSent = false
        private set
    var remoteDescriptionApplied = false
        private set
    var connected = false
        private set

    val ready: Boolean
        get() = localDescriptionSent && remoteDescriptionApplied && connected

    /**
     * Starts a new offer generation. ready stays false until all three steps are reported again.
     */
    fun begin() {
        localDescriptionSent = false
        remoteDescriptionApplied = false
        connected = false
    }

    fun localDescriptionSent() {
        localDescriptionSent = true
    }

    fun remoteDescriptionApplied() {
        remoteDescriptionApplied = true
    }

    fun connected() {
        connected = true
    }

    /**
     * Clears only connectivity, so reconnecting restores ready without new descriptions.
     */
    fun disconnected() {
        connected = false
    }
}
