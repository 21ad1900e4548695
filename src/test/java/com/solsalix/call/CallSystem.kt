package com.solsalix.call

import android.app.Application
import android.content.Intent
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.TelecomManager
import java.util.Collections
import java.util.IdentityHashMap
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Android's own part of a call, which Robolectric records but does not act on: the call service
 * runs each start it was sent, Telecom makes the connections asked for and shows an incoming
 * call's UI, tells a connection its audio routes, and gives the call audio focus once it is active. [step] does what is due; a test or
 * the start command calls it between steps.
 */
class CallSystem(private val app: Application) {
    private val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
    private val done = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    private val connections = mutableListOf<Connection>()
    private var service: ServiceController<CallForegroundService>? = null
    private var starts = 0

    /** The incoming connections Telecom made, newest last. */
    val incoming: List<SolsalixManagedConnection>
        get() = connections.filterIsInstance<SolsalixManagedConnection>().filter { it.isIncoming }

    fun step() {
        for (intent in read { shadowOf(app).allStartedServices }) {
            if (intent.component?.className != CallForegroundService::class.java.name || !done.add(intent)) continue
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
        val state = CallAudioState(false, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER)
        ReflectionHelpers.callInstanceMethod<Unit>(c, "setCallAudioState", ClassParameter.from(CallAudioState::class.java, state))
    }

    /** Runs [intent] in the one call service, made on the first start, as Android would. */
    fun start(intent: Intent) {
        val controller = service ?: Robolectric.buildService(CallForegroundService::class.java).create().also { service = it }
        controller.withIntent(intent).startCommand(0, ++starts)
    }
}
