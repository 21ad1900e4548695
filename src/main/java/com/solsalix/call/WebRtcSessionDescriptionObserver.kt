/*
 * Turns WebRTC's two-step create-then-set callbacks into one CompletableFuture. A created offer or
 * answer is applied as the local description on the session's executor. The future gets its SDP
 * only after that set succeeds.
 */
package com.solsalix.call

import java.util.concurrent.CompletableFuture
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Sets a locally created offer/answer as the local description and completes
 * [future] with its SDP, or with the error reported by WebRTC.
 */
internal class WebRtcSessionDescriptionObserver(
  private val session: WebRtcMediaSession,
  private val future: CompletableFuture<String>,
) : SdpObserver {
  override fun onCreateSuccess(description: SessionDescription) {
    session.executor.post {
      // If the session is already closed, the description is never set and this observer leaves
      // the future untouched.
      if (session.closed) return@post
      runCatching {
        session.peerConnection.setLocalDescription(object : SdpObserver {
          override fun onSetSuccess() {
            session.executor.post { session.complete(future, description.description) }
          }
          override fun onSetFailure(error: String) {
            session.executor.post { session.complete(future, null, error) }
          }
          override fun onCreateSuccess(value: SessionDescription) = Unit
          override fun onCreateFailure(error: String) = onSetFailure(error)
        }, description)
      }.onFailure { session.complete(future, null, "local description failed") }
    }
  }
  override fun onSetSuccess() = Unit
  /**
   * Create failures and set failures both go to the same error completion, posted onto the
   * session's executor.
   */
  override fun onCreateFailure(error: String) = onSetFailure(error)
  override fun onSetFailure(error: String) {
    session.executor.post { session.complete(future, null, error) }
  }
}
