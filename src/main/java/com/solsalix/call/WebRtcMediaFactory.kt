/*
 * Checks TURN credentials and builds a WebRtcMediaSession. It returns null instead of throwing
 * when the credentials are incomplete, are not TURN-only, or the session constructor fails.
 */
package com.solsalix.call

import android.content.Context

/** Builds a [WebRtcMediaSession] given TURN-only ICE credentials. */
class WebRtcMediaFactory(
  context: Context,
) : CallMediaFactory {
  private val appContext = context.applicationContext

  override fun create(
    credentials: TurnCredentials,
    listener: CallMediaListener,
  ): CallMediaSession? {
    if (credentials.urls.isEmpty() || credentials.username.isBlank() || credentials.password.isBlank()) {
      android.util.Log.e("SOLSALIX_CALL", "webrtc create skip blank turn urls=${credentials.urls.size}")
      return null
    }
    // Every URL must start with turn: or turns:, so one stun: entry in the list rejects the whole
    // list.
    if (credentials.urls.any { !it.startsWith("turn:") && !it.startsWith("turns:") }) {
      android.util.Log.e("SOLSALIX_CALL", "webrtc create skip non-turn urls=${credentials.urls}")
      return null
    }
    // A constructor exception is logged and becomes a null result.
    return runCatching { WebRtcMediaSession(appContext, credentials, listener) }
      .onFailure { error -> android.util.Log.e("SOLSALIX_CALL", "webrtc create failed", error) }
      .getOrNull()
  }
}
