/*
 * Carries a batch of ICE candidates plus a flag marking the end of gathering.
 */
package com.solsalix.call

data class CallIceBody(
    val candidates: List<CallIceCandidate>,
    val endOfCandidates: Boolean,
)
