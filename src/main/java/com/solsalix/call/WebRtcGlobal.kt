/*
 * Initializes libwebrtc's PeerConnectionFactory from the application context at most once per
 * process.
 */
package com.solsalix.call

import android.content.Context
import org.webrtc.PeerConnectionFactory

/**
 * Process-wide libwebrtc initialization, done at most once per process.
 */
internal object WebRtcGlobal {
  @Volatile
  private var initialized = false

  @Synchronized
  fun initialize(context: Context) {
    if (initialized) return
    PeerConnectionFactory.initialize(
      PeerConnectionFactory.InitializationOptions
        .builder(context.applicationContext)
        .setEnableInternalTracer(false)
        .createInitializationOptions()
    )
    // This is set last, so if PeerConnectionFactory.initialize throws, a later call retries it.
    initialized = true
  }
}
