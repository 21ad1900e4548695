package com.solsalix.call

import android.app.Application
import android.app.Service
import android.content.Intent
import android.telecom.CallAudioState
import android.telecom.Connection
import android.os.Looper
import android.telecom.TelecomManager
import java.io.File
import java.util.Collections
import java.util.IdentityHashMap
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowConnection
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.SolsalixBridge

/**
 * Android's own part of a call, which Robolectric records but does not act on: each service of the
 * app (the call service among them) runs each start it was sent, Telecom makes the connections asked
 * for and shows an incoming call's UI, tells a connection its audio routes and answers its route
 * requests, and gives the call audio focus once it is active. [step] does what is due; a test or
 * the start command calls it between steps.
 */
class CallSystem(private val app: Application) {
    private val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
    private val done = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    private val connections = mutableListOf<Connection>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var starts = 0

    /** The starts the app's services were given, in order. */
    val started = mutableListOf<Intent>()

    /** The incoming connections Telecom made, newest last. */
    val incoming: List<SolsalixManagedConnection>
        get() = connections.filterIsInstance<SolsalixManagedConnection>().filter { it.isIncoming }

    fun step() {
        for (intent in read { shadowOf(app).allStartedServices }) {
            if (intent.component?.packageName != app.packageName || !done.add(intent)) continue
            start(intent)
        }
        for (call in read { telecom.allIncomingCalls }) {
            if (!done.add(call)) continue
            telecom.allowIncomingCall(call)?.let { made(it); it.onShowIncomingCallUi() }
        }
        for (call in read { telecom.allOutgoingCalls }) {
            if (done.add(call)) telecom.allowOutgoingCall(call)?.let(::made)
        }
        for (c in connections) {
            // Telecom moves the call to the route the connection asked for and tells it the new state.
            val asked = Shadow.extract<ShadowConnectionRoute>(c)
            asked.route?.let { route -> asked.route = null; c.callAudioState?.let { audio(c, CallAudioState(it.isMuted, route, it.supportedRouteMask)) } }
            if (c.state == Connection.STATE_ACTIVE && done.add(c)) {
                Robolectric.setupService(SolsalixConnectionService::class.java).onConnectionServiceFocusGained()
            }
        }
    }

    /** Robolectric records in plain lists that the call threads add to: a read that overlapped is read again. */
    private fun <T> read(records: () -> T): T {
        while (true) {
            try {
                return records()
            } catch (_: ConcurrentModificationException) {
            }
        }
    }

    /** A new connection learns its audio state: the earpiece, with the speaker to switch to. */
    private fun made(c: Connection) {
        connections += c
        audio(c, CallAudioState(false, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER))
    }

    private fun audio(c: Connection, state: CallAudioState) =
        ReflectionHelpers.callInstanceMethod<Unit>(c, "setCallAudioState", ClassParameter.from(CallAudioState::class.java, state))

    /** Runs [intent] in its service, made on the service's first start, as Android would. */
    fun start(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val controller = services.getOrPut(intent.component!!.className) { Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>).create() }
        controller.withIntent(intent).startCommand(0, ++starts)
        started += intent
    }
}

/**
 * A connection's request for another audio route, kept for Telecom ([CallSystem.step]) to answer:
 * Robolectric's connections have no Telecom listening. Registered in robolectric.properties.
 */
@Implements(Connection::class)
class ShadowConnectionRoute : ShadowConnection() {
    @Volatile var route: Int? = null

    @Implementation
    protected fun setAudioRoute(route: Int) {
        this.route = route
    }
}

/** A device without Android's call parts: everything is granted at once; a presented call rings unless [rings] is off (the test says when it is shown). */
class QuietPlatform(private val rings: Boolean = true) : CallPlatformPort {
    lateinit var owner: AndroidCallOwner
    override fun hasMicrophonePermission() = true
    override fun requestMicrophonePermission(result: (Boolean) -> Unit) = result(true)
    override fun requestAudioFocus(callId: ByteArray, onGranted: () -> Unit, onLost: () -> Boolean) = true.also { onGranted() }
    override fun abandonAudioFocus(callId: ByteArray) = Unit
    override fun startCallForeground(withMicrophone: Boolean, callId: ByteArray) = true
    override fun startIncomingCallForeground(callId: ByteArray, peerName: String) = true
    override fun updateCallConnected(callId: ByteArray) = true
    override fun placeOutgoingCall(callId: ByteArray, peerName: String) = true
    override fun presentIncomingCall(callId: ByteArray, peerName: String) =
        true.also { if (rings) owner.onIncomingPresented(CallIdToken.format(callId), true) }
    override fun releaseCall(callId: ByteArray) = Unit
    override fun stopCallForeground(callId: ByteArray) = Unit
}

/** [bridge]'s call owner on a [QuietPlatform], journaled in [journal]; [pump] starts its event loop. */
fun quietOwner(app: Application, bridge: SolsalixBridge, journal: File, rings: Boolean = true, pump: Boolean = true): AndroidCallOwner {
    val platform = QuietPlatform(rings)
    return AndroidCallOwner(CallJournal(journal), BridgeCallHostPort(bridge, app), WebRtcMediaFactory(app), platform, BridgeCallProtocolCodec())
        .also { platform.owner = it; bridge.attachCallOwner(); if (pump) CallOwnerEvents.start(bridge, it) }
}

/** Two devices on the relay at [url] in one group: [a] made it, [b] joined as "Ann". */
fun oneGroup(a: SolsalixBridge, b: SolsalixBridge, url: String) {
    a.setRelayServerUrl(url)
    b.setRelayServerUrl(url)
    for (action in listOf(BridgeAction.ToggleConsent, BridgeAction.TapCreateGroup, BridgeAction.SubmitCreateGroup, BridgeAction.GenerateGroupInvite)) a.dispatch(action)
    b.dispatch(BridgeAction.ToggleConsent)
    b.dispatch(BridgeAction.TapJoinGroup)
    b.dispatch(BridgeAction.SubmitJoinByCodeNamed(a.appState().inviteCode!!, "Ann"))
    a.connectionTick()
    b.connectionTick()
}

/** Waits up to 20 s for [cond], running the main looper and [step] between looks. */
fun waitFor(what: String, step: () -> Unit = {}, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        step()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** The relay stand-in on a free port, and its URL. */
fun relayStandIn(): Pair<Process, String> {
    val relay = ProcessBuilder("python3", "stubs/relay/relay.py", "--port", "0").start()
    return relay to relay.inputStream.bufferedReader().readLine().substringAfterLast(' ')
}
