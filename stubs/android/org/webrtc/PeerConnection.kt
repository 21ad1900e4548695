// Stand-in for libwebrtc's Android PeerConnection (org.webrtc, an AAR with native code, not loadable here).
// Its ICE runs for real over UDP on this machine: an offer or answer is an SDP text with fresh ICE
// credentials; gathering gives one relay candidate (a local UDP socket stands in for the TURN
// allocation, and only when a TURN server with credentials is configured); connectivity checks
// signed with the peer's ICE credentials reach CONNECTED only once the remote description and the
// remote candidates have been applied, i.e. after they crossed the signalling path. Keepalives
// keep it CONNECTED; five silent seconds make it DISCONNECTED.
package org.webrtc

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.SecureRandom

class PeerConnection internal constructor(
    private val factory: PeerConnectionFactory,
    private val config: RTCConfiguration,
    private val observer: Observer,
) {
    enum class IceTransportsType { NONE, RELAY, NOHOST, ALL }
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(value: String) = apply { username = value }
            fun setPassword(value: String) = apply { password = value }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var iceTransportsType = IceTransportsType.ALL
        @JvmField var sdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onConnectionChange(state: PeerConnectionState) {}
    }

    private val lock = Any()
    private val random = SecureRandom()
    private var localUfrag = token(4)
    private var localPwd = token(22)
    private var restartPending = false
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var remoteUfrag: String? = null
    private var remotePwd: String? = null
    private var gatheredUfrag: String? = null
    private val remoteCandidates = LinkedHashSet<InetSocketAddress>()
    private var socket: DatagramSocket? = null
    private var state = PeerConnectionState.NEW
    private var lastHeard = 0L
    private var lastKeepalive = 0L
    private var selected: InetSocketAddress? = null
    private val senders = ArrayList<RtpSender>()
    @Volatile private var closed = false

    fun connectionState(): PeerConnectionState = synchronized(lock) { state }

    /**
     * streamIds is ignored here; in libwebrtc it sets the stream ids that the sender's track is
     * signalled with.
     */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender =
        RtpSender(track).also { synchronized(lock) { senders += it } }

    /**
     * Constraints other than IceRestart are not read here, unlike libwebrtc.
     */
    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) = signal {
        if (closed) return@signal sdpObserver.onCreateFailure("closed")
        val offer = synchronized(lock) {
            if (restartPending || constraints.mandatory.any { it.key == "IceRestart" && it.value == "true" }) {
                localUfrag = token(4)
                localPwd = token(22)
                restartPending = false
            }
            description("actpass")
        }
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, offer))
    }

    /**
     * The constraints are not read here, unlike libwebrtc's createAnswer.
     */
    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) = signal {
        val answer = synchronized(lock) {
            if (closed || remote?.type != SessionDescription.Type.OFFER) null else description("active")
        } ?: return@signal sdpObserver.onCreateFailure("no remote offer")
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, answer))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, description: SessionDescription) = signal {
        val gather = synchronized(lock) {
            if (closed || attribute(description.description, "ice-ufrag") != localUfrag) null
            else {
                local = description
                (gatheredUfrag != localUfrag).also { gatheredUfrag = localUfrag }
            }
        } ?: return@signal sdpObserver.onSetFailure("description was not created by this connection")
        sdpObserver.onSetSuccess()
        if (gather) gather()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, description: SessionDescription) = signal {
        val text = description.description
        val ufrag = attribute(text, "ice-ufrag")
        val pwd = attribute(text, "ice-pwd")
        val expected = if (synchronized(lock) { local?.type } == SessionDescription.Type.OFFER) {
            SessionDescription.Type.ANSWER
        } else {
            SessionDescription.Type.OFFER
        }
        // Unlike libwebrtc, this refuses a remote description that has no audio section.
        if (closed || ufrag == null || pwd == null || !text.startsWith("v=0") || "m=audio" !in text ||
            description.type != expected
        ) return@signal sdpObserver.onSetFailure("invalid remote description")
        synchronized(lock) {
            if (ufrag != remoteUfrag) {
                remoteCandidates.clear()
                // An ICE restart: checks start over once the new candidates come.
                if (remoteUfrag != null) state = PeerConnectionState.CONNECTING
            }
            remote = description
            remoteUfrag = ufrag
            remotePwd = pwd
        }
        sdpObserver.onSetSuccess()
    }

    /** Takes the remote candidate's address; checks towards it start at once. */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        val parts = candidate.sdp.removePrefix("a=").split(' ')
        val address = runCatching {
            InetSocketAddress(InetAddress.getByName(parts[4]), parts[5].toInt())
        }.getOrNull() ?: return false
        val checking = synchronized(lock) {
            if (closed || remote == null || !parts[0].startsWith("candidate:")) return false
            remoteCandidates += address
            (state == PeerConnectionState.NEW).also { if (it) state = PeerConnectionState.CONNECTING }
        }
        if (checking) signal {
            observer.onIceConnectionChange(IceConnectionState.CHECKING)
            observer.onConnectionChange(PeerConnectionState.CONNECTING)
        }
        return true
    }

    /**
     * libwebrtc signals negotiation-needed to the observer here; this stub only marks the next
     * offer for fresh credentials, and its Observer has no such callback.
     */
    fun restartIce() {
        synchronized(lock) { restartPending = true }
    }

    fun close() {
        val s = synchronized(lock) {
            closed = true
            state = PeerConnectionState.CLOSED
            socket.also { socket = null }
        }
        s?.close()
    }

    /**
     * Here dispose only closes; libwebrtc's dispose also disposes the senders and frees the native
     * connection.
     */
    fun dispose() = close()

    // ---- the engine ------------------------------------------------------------------------

    private fun signal(work: () -> Unit) {
        runCatching { factory.signaling.execute(work) }
    }

    private fun token(length: Int): String {
        val alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/"
        return String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })
    }

    private fun attribute(sdp: String, name: String): String? =
        sdp.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("a=$name:") }?.substringAfter(':')

    private fun description(setup: String): String {
        // No certificate backs this fingerprint and no DTLS handshake follows, so CONNECTED here
        // means only that an ICE check was answered; in libwebrtc the connection state also waits
        // for DTLS.
        val fingerprint = (1..32).joinToString(":") { "%02X".format(random.nextInt(256)) }
        val direction = if (senders.isEmpty()) "recvonly" else "sendrecv"
        return listOf(
            "v=0", "o=- ${random.nextInt(Int.MAX_VALUE)} 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE 0",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111", "c=IN IP4 0.0.0.0", "a=mid:0", "a=ice-ufrag:$localUfrag",
            "a=ice-pwd:$localPwd", "a=fingerprint:sha-256 $fingerprint", "a=setup:$setup", "a=$direction",
            "a=rtcp-mux", "a=rtpmap:111 opus/48000/2", "",
        ).joinToString("\r\n")
    }

    /** One relay candidate for a TURN server with credentials; a host one when relaying is not required. */
    private fun gather() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        val turn = config.iceServers.any { s ->
            s.username.isNotEmpty() && s.password.isNotEmpty() && s.urls.any { it.startsWith("turn:") || it.startsWith("turns:") }
        }
        // NOHOST falls through to a host candidate here, which libwebrtc never gathers under that
        // policy.
        val type = when {
            config.iceTransportsType == IceTransportsType.NONE -> null
            turn -> "relay"
            config.iceTransportsType == IceTransportsType.RELAY -> null
            else -> "host"
        }
        val candidate = type?.let {
            val s = openSocket() ?: return@let null
            val ufrag = synchronized(lock) { localUfrag }
            "candidate:1 1 udp ${if (it == "relay") 41885439 else 2122260223} 127.0.0.1 ${s.localPort} typ $it" +
                " raddr 0.0.0.0 rport 0 generation 0 ufrag $ufrag"
        }
        candidate?.let { observer.onIceCandidate(IceCandidate("0", 0, it)) }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    private fun openSocket(): DatagramSocket? = synchronized(lock) {
        if (closed) return null
        socket ?: DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).also { s ->
            s.soTimeout = 50
            socket = s
            Thread({ run(s) }, "webrtc-network").apply { isDaemon = true }.start()
        }
    }

    private fun send(s: DatagramSocket, text: String, to: InetSocketAddress) {
        val b = text.toByteArray()
        runCatching { s.send(DatagramPacket(b, b.size, to)) }
    }

    private fun run(s: DatagramSocket) {
        val buffer = ByteArray(1500)
        var lastCheck = 0L
        while (!closed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                s.receive(packet)
                receive(s, String(packet.data, 0, packet.length), packet.socketAddress as InetSocketAddress)
            } catch (_: SocketTimeoutException) {
            } catch (_: SocketException) {
                return
            }
            val now = System.currentTimeMillis()
            if (now - lastCheck >= 100) {
                lastCheck = now
                tick(s, now)
            }
        }
    }

    /** Checks towards every remote candidate until one answers; then keepalives on the selected pair. */
    private fun tick(s: DatagramSocket, now: Long) {
        val (targets, message) = synchronized(lock) {
            val ru = remoteUfrag ?: return
            val rp = remotePwd ?: return
            when (state) {
                PeerConnectionState.CONNECTED, PeerConnectionState.DISCONNECTED -> {
                    if (now - lastHeard > 5000 && state == PeerConnectionState.CONNECTED) {
                        state = PeerConnectionState.DISCONNECTED
                        signal {
                            observer.onIceConnectionChange(IceConnectionState.DISCONNECTED)
                            observer.onConnectionChange(PeerConnectionState.DISCONNECTED)
                        }
                    }
                    if (now - lastKeepalive < 1000) return
                    lastKeepalive = now
                    listOfNotNull(selected) to "SXICE KA $ru"
                }
                // Checks here are plain text carrying the peer's password, not STUN binding
                // requests with message integrity, and they go on without limit; libwebrtc's ICE
                // can end in FAILED, a state this stub never enters.
                PeerConnectionState.CONNECTING -> remoteCandidates.toList() to "SXICE REQ $ru:$localUfrag $rp"
                else -> return
            }
        }
        targets.forEach { send(s, message, it) }
    }

    private fun receive(s: DatagramSocket, text: String, from: InetSocketAddress) {
        val f = text.split(' ')
        if (f.size < 3 || f[0] != "SXICE") return
        var connectedNow = false
        var reply: String? = null
        synchronized(lock) {
            val ru = remoteUfrag ?: return
            when (f[1]) {
                "REQ" -> if (f.size == 4 && f[2] == "$localUfrag:$ru" && f[3] == localPwd) {
                    lastHeard = System.currentTimeMillis()
                    reply = "SXICE RES $ru:$localUfrag"
                }
                "RES" -> if (f[2] == "$localUfrag:$ru" && state != PeerConnectionState.CLOSED) {
                    lastHeard = System.currentTimeMillis()
                    if (state != PeerConnectionState.CONNECTED) {
                        state = PeerConnectionState.CONNECTED
                        selected = from
                        connectedNow = true
                    }
                }
                "KA" -> if (f[2] == localUfrag) {
                    lastHeard = System.currentTimeMillis()
                    if (state == PeerConnectionState.DISCONNECTED) {
                        state = PeerConnectionState.CONNECTED
                        connectedNow = true
                    }
                }
            }
        }
        reply?.let { send(s, it, from) }
        if (connectedNow) signal {
            observer.onIceConnectionChange(IceConnectionState.CONNECTED)
            observer.onConnectionChange(PeerConnectionState.CONNECTED)
        }
    }
}
