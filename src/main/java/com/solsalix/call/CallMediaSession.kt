/*
 * Operations on one call's media connection: offer/answer and ICE-restart steps that return SDP
 * through futures, remote ICE input, mute and audio toggles, and close.
 */
package com.solsalix.call

import java.util.concurrent.CompletableFuture

interface CallMediaSession {
    fun createOffer(): CompletableFuture<String>

    fun applyAnswer(sdp: String): CompletableFuture<Unit>

    fun restartIce(revision: Int): CompletableFuture<String>

    fun acceptOfferAndCreateAnswer(sdp: String): CompletableFuture<String>

    fun setMuted(muted: Boolean): Boolean

    fun setAudioEnabled(enabled: Boolean): Boolean

    fun addRemoteIce(candidate: CallIceCandidate): Boolean

    fun addRemoteIceComplete()

    fun close()
}
