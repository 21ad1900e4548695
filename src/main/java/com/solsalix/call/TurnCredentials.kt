package com.solsalix.call

/**
 * TURN material for one call.
 *
 * [mediaTicket] is media keying material, not a WebRTC password. [urls],
 * [username], and [password] are the ICE server settings.
 * [expiresAtEpochSeconds] is an absolute epoch time, not a duration.
 */
data class TurnCredentials(
  val mediaTicket: ByteArray,
  val urls: List<String>,
  val username: String,
  val password: String,
  val expiresAtEpochSeconds: Long,
)
