package com.solsalix.call

/**
 * A received call signal together with the time it was recorded.
 */
data class IncomingCallSignal(
  val scope: CallScope,
  val peerName: String,
  val signal: CallSignal,
  val incomingWinsSimultaneousCall: Boolean,
  val recordedAtMillis: Long = System.currentTimeMillis(),
  val presentationMayExist: Boolean = false,
)
