package com.solsalix.call

import android.content.Context
import java.util.concurrent.CompletableFuture
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * One call's WebRTC media: a TURN-only peer connection with one audio track. Every WebRTC object
 * is touched on [executor]; the track stays disabled until the owner enables audio (after focus is
 * granted). Connection events go to [listener] until the session is closed.
 */
internal class WebRtcMediaSession(
    context: Context,
    credentials: TurnCredentials,
    private val listener: CallMediaListener,
) : CallMediaSession {
    val executor = CallMediaExecutor()
    @Volatile var closed = false
        private set
    private lateinit var audioDevices: JavaAudioDeviceModule
    private lateinit var factory: PeerConnectionFactory
    lateinit var peerConnection: PeerConnection
        private set
    private lateinit var audioSource: AudioSource
    private lateinit var audioTrack: AudioTrack
    private var muted = false
    private var audioEnabled = false

    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            if (!closed) listener.onLocalIce(CallIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp))
        }

        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
            if (!closed && state == PeerConnection.IceGatheringState.COMPLETE) listener.onIceComplete()
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit

        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            if (closed) return
            when (state) {
                PeerConnection.PeerConnectionState.CONNECTED -> listener.onConnected()
                PeerConnection.PeerConnectionState.DISCONNECTED -> listener.onDisconnected(permanent = false)
                PeerConnection.PeerConnectionState.FAILED -> listener.onDisconnected(permanent = true)
                else -> Unit
            }
        }
    }

    init {
        try {
            executor.call {
                WebRtcGlobal.initialize(context)
                audioDevices = JavaAudioDeviceModule.builder(context).createAudioDeviceModule()
                factory = PeerConnectionFactory.builder().setAudioDeviceModule(audioDevices).createPeerConnectionFactory()
                val server = PeerConnection.IceServer.builder(credentials.urls)
                    .setUsername(credentials.username)
                    .setPassword(credentials.password)
                    .createIceServer()
                val configuration = PeerConnection.RTCConfiguration(listOf(server)).apply {
                    // Only relayed candidates: the peers never learn each other's addresses.
                    iceTransportsType = PeerConnection.IceTransportsType.RELAY
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                }
                peerConnection = factory.createPeerConnection(configuration, observer) ?: error("peer connection refused")
                audioSource = factory.createAudioSource(MediaConstraints())
                audioTrack = factory.createAudioTrack("solsalix-audio", audioSource)
                audioTrack.setEnabled(false)
                peerConnection.addTrack(audioTrack, listOf("solsalix-call"))
            }
        } catch (error: Throwable) {
            runCatching {
                executor.call {
                    if (::peerConnection.isInitialized) peerConnection.dispose()
                    if (::audioTrack.isInitialized) audioTrack.dispose()
                    if (::audioSource.isInitialized) audioSource.dispose()
                    if (::factory.isInitialized) factory.dispose()
                    if (::audioDevices.isInitialized) audioDevices.release()
                }
            }
            executor.shutdown()
            throw error
        }
    }

    /** Completes [future] with the SDP, or fails it with [error]; once only. */
    fun complete(future: CompletableFuture<String>, value: String?, error: String? = null) {
        if (value != null && error == null && !closed) future.complete(value)
        else future.completeExceptionally(IllegalStateException(error ?: "media session closed"))
    }

    private fun describe(create: (SdpObserver) -> Unit): CompletableFuture<String> {
        val future = CompletableFuture<String>()
        val posted = executor.post {
            if (closed) complete(future, null) else create(WebRtcSessionDescriptionObserver(this, future))
        }
        if (!posted) complete(future, null)
        return future
    }

    /** Applies the remote description, then runs [next] on the executor. */
    private fun applyRemote(type: SessionDescription.Type, sdp: String, failed: (String) -> Unit, next: () -> Unit) {
        val posted = executor.post {
            if (closed) return@post failed("media session closed")
            peerConnection.setRemoteDescription(object : SdpObserver {
                override fun onSetSuccess() {
                    executor.post { if (closed) failed("media session closed") else next() }
                }
                override fun onSetFailure(error: String) {
                    executor.post { failed(error) }
                }
                override fun onCreateSuccess(description: SessionDescription) = Unit
                override fun onCreateFailure(error: String) = onSetFailure(error)
            }, SessionDescription(type, sdp))
        }
        if (!posted) failed("media session closed")
    }

    override fun createOffer(): CompletableFuture<String> =
        describe { peerConnection.createOffer(it, MediaConstraints()) }

    override fun applyAnswer(sdp: String): CompletableFuture<Unit> {
        val future = CompletableFuture<Unit>()
        applyRemote(SessionDescription.Type.ANSWER, sdp, { future.completeExceptionally(IllegalStateException(it)) }) {
            future.complete(Unit)
        }
        return future
    }

    override fun restartIce(revision: Int): CompletableFuture<String> = describe {
        peerConnection.restartIce()
        peerConnection.createOffer(it, MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        })
    }

    override fun acceptOfferAndCreateAnswer(sdp: String): CompletableFuture<String> {
        val future = CompletableFuture<String>()
        applyRemote(SessionDescription.Type.OFFER, sdp, { complete(future, null, it) }) {
            peerConnection.createAnswer(WebRtcSessionDescriptionObserver(this, future), MediaConstraints())
        }
        return future
    }

    override fun setMuted(muted: Boolean): Boolean = onExecutor {
        this.muted = muted
        audioDevices.setMicrophoneMute(muted)
        audioTrack.setEnabled(audioEnabled && !muted)
    }

    override fun setAudioEnabled(enabled: Boolean): Boolean = onExecutor {
        audioEnabled = enabled
        audioDevices.setSpeakerMute(!enabled)
        audioTrack.setEnabled(enabled && !muted)
    }

    override fun addRemoteIce(candidate: CallIceCandidate): Boolean = onExecutor {
        peerConnection.addIceCandidate(IceCandidate(candidate.mid, candidate.mLineIndex, candidate.candidate))
    }

    /** libwebrtc's Android API takes no end-of-candidates mark; the checks run on what was given. */
    override fun addRemoteIceComplete() = Unit

    override fun close() {
        runCatching {
            executor.call {
                if (closed) return@call
                closed = true
                peerConnection.close()
                peerConnection.dispose()
                audioTrack.dispose()
                audioSource.dispose()
                factory.dispose()
                audioDevices.release()
            }
        }
        executor.shutdown()
    }

    /** Runs [work] on the executor; false once the session is closed or when the work fails. */
    private fun onExecutor(work: () -> Boolean): Boolean =
        runCatching { executor.call { !closed && work() } }.getOrDefault(false)
}
