// Stand-in for libwebrtc's Android API (org.webrtc, an AAR with native code, not loadable here): SdpObserver, SessionDescription, IceCandidate and MediaConstraints as the call code uses them.
package org.webrtc

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    @JvmField val mandatory: MutableList<KeyValuePair> = ArrayList()
    @JvmField val optional: MutableList<KeyValuePair> = ArrayList()
}
