// Stand-in for libwebrtc's Android API (org.webrtc, an AAR with native code, not loadable here): the process initialisation and the factory of peer connections, audio sources and tracks.
package org.webrtc

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.webrtc.audio.AudioDeviceModule

/**
 * Builds peer connections that share one daemon single-thread executor, which dispose shuts down.
 * Unlike libwebrtc, initialize here ignores its options and loads no native library, and
 * createAudioSource ignores its constraints.
 */
class PeerConnectionFactory private constructor(internal val audioDevices: AudioDeviceModule?) {
    /** The "signaling thread": every observer callback of this factory's connections runs here. */
    internal val signaling: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "webrtc-signaling").apply { isDaemon = true }
    }
    @Volatile private var disposed = false

    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? {
        check(initialized) { "PeerConnectionFactory.initialize was not called" }
        return if (disposed) null else PeerConnection(this, configuration, observer)
    }

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id, source)

    fun dispose() {
        disposed = true
        signaling.shutdown()
    }

    class InitializationOptions private constructor(val context: Context) {
        class Builder internal constructor(private val context: Context) {
            private var tracer = false
            fun setEnableInternalTracer(enable: Boolean) = apply { tracer = enable }
            fun createInitializationOptions() = InitializationOptions(context)
        }

        companion object {
            @JvmStatic
            fun builder(context: Context) = Builder(context)
        }
    }

    class Builder internal constructor() {
        private var audioDevices: AudioDeviceModule? = null
        fun setAudioDeviceModule(module: AudioDeviceModule) = apply { audioDevices = module }
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory(audioDevices)
        }
    }

    companion object {
        @Volatile private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic
        fun builder() = Builder()
    }
}
