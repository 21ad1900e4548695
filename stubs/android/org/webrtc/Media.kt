// Stand-in for libwebrtc's Android API (org.webrtc, an AAR with native code, not loadable here): the local audio source, its track and the sender that carries it.
package org.webrtc

abstract class MediaStreamTrack internal constructor(private val trackId: String) {
    @Volatile private var on = true
    @Volatile internal var disposed = false

    fun id(): String = trackId
    fun enabled(): Boolean = on
    fun setEnabled(enable: Boolean): Boolean {
        if (disposed) return false
        on = enable
        return true
    }
    fun dispose() {
        disposed = true
    }
}

class AudioSource internal constructor() {
    fun dispose() = Unit
}

class AudioTrack internal constructor(id: String, internal val source: AudioSource) : MediaStreamTrack(id)

class RtpSender internal constructor(private val sent: MediaStreamTrack) {
    fun track(): MediaStreamTrack = sent
}
