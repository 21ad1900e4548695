package com.solsalix.call

/**
 * One audio output of the call as Telecom reports it; [key] names it in requestAudioRoute.
 */
data class CallAudioRoute(
    val key: String,
    val label: String,
    val selected: Boolean,
    val speaker: Boolean,
    val earpiece: Boolean,
)
