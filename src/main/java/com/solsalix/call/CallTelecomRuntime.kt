/*
 * Connects the app's call owner to Android's self-managed Telecom framework, keyed by the hex form
 * of each call id. placeOutgoing and presentIncoming check that the owner claims the attempt,
 * record a pending entry and then ask TelecomManager to place or add the call. When the connection
 * service later calls createConnection, that pending entry is consumed once and becomes a managed
 * connection stored under its token. Audio-focus changes reported by the service are passed to
 * per-call callbacks, and release clears a token from every map and disconnects its connection.
 */
package com.solsalix.call

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.solsalix.SolsalixApplication
import java.util.concurrent.ConcurrentHashMap

object CallTelecomRuntime {
    private const val ACCOUNT_ID = "solsalix-self-managed-voice-v1"
    /**
     * Live managed connections by token; entries are added only in createConnection and removed in
     * release.
     */
    private val connections = ConcurrentHashMap<String, SolsalixManagedConnection>()
    /**
     * Attempts handed to Telecom but not yet turned into connections; the incoming flag must match
     * the service callback's direction or creation fails.
     */
    private val pending = ConcurrentHashMap<String, PendingConnection>()
    private val audioFocusCallbacks = ConcurrentHashMap<String, AudioFocusCallbacks>()
    /**
     * Read and written only inside synchronized(this), so a callback registered after focus was
     * gained still learns that focus is held.
     */
    private var serviceHasAudioFocus = false

    /**
     * Registers callbacks only while a connection exists and the owner claims the token, otherwise
     * returns false; if focus is already held, onGranted runs at once, after the lock is released.
     */
    fun requestAudioFocus(context: Context, callId: ByteArray, onGranted: () -> Unit, onLost: () -> Boolean): Boolean {
        val token = callId.toHex()
        val focusAlreadyGranted = synchronized(this) {
            if (!connections.containsKey(token)) return false
            val runtime = context.applicationContext as? SolsalixApplication ?: return false
            val owner = runtime.callOwner ?: return false
            if (!owner.ownsSystemAttempt(token)) return false
            audioFocusCallbacks[token] = AudioFocusCallbacks(onGranted, onLost)
            serviceHasAudioFocus
        }
        if (focusAlreadyGranted) onGranted()
        return true
    }

    @Synchronized
    fun abandonAudioFocus(callId: ByteArray) {
        audioFocusCallbacks.remove(callId.toHex())
    }

    fun onAudioFocusGained() {
        // The callbacks are copied under the lock and invoked outside it, so a callback that calls
        // abandonAudioFocus or release does not change the collection being iterated.
        val focused = synchronized(this) {
            serviceHasAudioFocus = true
            audioFocusCallbacks.values.toList()
        }
        focused.forEach { it.onGranted() }
    }

    /**
     * Returns true only if every callback returns true, and also when no callbacks are registered.
     */
    fun onAudioFocusLost(): Boolean {
        val focused = synchronized(this) {
            serviceHasAudioFocus = false
            audioFocusCallbacks.values.toList()
        }
        // Every callback is notified before the results are combined.
        return focused.map { it.onLost() }.all { it }
    }

    /**
     * Incoming requests carry the id in the top-level extras given to addNewIncomingCall; outgoing
     * requests carry it nested under the outgoing-call extras given to placeCall.
     */
    private fun token(request: ConnectionRequest): String? =
        request.extras?.getString("com.solsalix.call.ID")
            ?: request.extras?.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS)
                ?.getString("com.solsalix.call.ID")

    /**
     * Returns false when TelecomManager is unavailable or registration throws; it is called again
     * before every placement.
     */
    fun register(context: Context): Boolean =
        runCatching {
            context.getSystemService(TelecomManager::class.java)?.registerPhoneAccount(
                PhoneAccount.builder(accountHandle(context), "SOLSALIX")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .setSupportedUriSchemes(listOf(PhoneAccount.SCHEME_SIP))
                    .build(),
            ) ?: return false
            true
        }.getOrDefault(false)

    @Synchronized
    fun placeOutgoing(context: Context, callId: ByteArray, peerName: String): Boolean {
        val token = callId.toHex()
        if (!CallIdToken.isValid(token)) return false
        val runtime = context.applicationContext as? SolsalixApplication ?: return false
        val owner = runtime.callOwner ?: return false
        if (!owner.ownsSystemAttempt(token)) return false
        val value = PendingConnection(incoming = false, peerName = peerName)
        // A second attempt for a token that is still pending is rejected instead of replacing the
        // first.
        if (pending.putIfAbsent(token, value) != null) return false
        return runCatching {
            val manager = context.getSystemService(TelecomManager::class.java) ?: error("Telecom unavailable")
            // A failed check throws inside runCatching, so the pending entry is rolled back below.
            check(register(context))
            val extras = Bundle().apply { putString("com.solsalix.call.ID", token); putString("com.solsalix.call.PEER_NAME", peerName) }
            manager.placeCall(
                Uri.fromParts(PhoneAccount.SCHEME_SIP, "$token@voice.solsalix.invalid", null),
                Bundle().apply {
                    putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, accountHandle(context))
                    putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras)
                },
            )
            true
        }.getOrElse {
            // The two-argument remove drops the entry only if it still equals this attempt's
            // value.
            pending.remove(token, value)
            false
        }
    }

    @Synchronized
    fun presentIncoming(context: Context, callId: ByteArray, peerName: String): Boolean {
        val token = callId.toHex()
        if (!CallIdToken.isValid(token)) return false
        val runtime = context.applicationContext as? SolsalixApplication ?: return false
        val owner = runtime.callOwner ?: return false
        if (!owner.ownsSystemAttempt(token)) return false
        // Presenting an existing incoming connection again only confirms it, while an outgoing
        // connection with the same token makes this return false.
        connections[token]?.let { existing ->
            if (!existing.isIncoming) return false
            existing.confirmIncomingPresentation()
            return true
        }
        val value = PendingConnection(incoming = true, peerName = peerName)
        // A duplicate presentation while pending succeeds only if the pending attempt is incoming.
        pending[token]?.let { return it.incoming }
        if (pending.putIfAbsent(token, value) != null) return false
        return runCatching {
            val manager = context.getSystemService(TelecomManager::class.java) ?: error("Telecom unavailable")
            check(register(context))
            val extras = Bundle().apply { putString("com.solsalix.call.ID", token); putString("com.solsalix.call.PEER_NAME", peerName) }
            manager.addNewIncomingCall(accountHandle(context), extras)
            true
        }.getOrElse {
            pending.remove(token, value)
            false
        }
    }

    @Synchronized
    fun createConnection(context: Context, request: ConnectionRequest, incoming: Boolean): Connection {
        val token = token(request)
        val pendingConnection = token?.let { pending[it] }
        val runtime = context.applicationContext as? SolsalixApplication
        val owner = runtime?.callOwner
        // Any of these yields a failed connection: a missing or invalid token, a foreign account
        // handle, no pending entry or the wrong direction, an owner that does not claim the token,
        // or an existing connection.
        if (token == null || !CallIdToken.isValid(token) || request.accountHandle != accountHandle(context) ||
            pendingConnection == null || pendingConnection.incoming != incoming || owner == null ||
            !owner.ownsSystemAttempt(token) || connections.containsKey(token)
        ) {
            return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR, "Invalid attempt token"))
        }
        // Consuming the pending entry means a second request carrying the same token fails.
        if (!pending.remove(token, pendingConnection)) {
            return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR, "Consumed attempt token"))
        }
        return try {
            val managed = SolsalixManagedConnection(
                context,
                token,
                pendingConnection.peerName,
                incoming,
            )
            connections[token] = managed
            managed
        } catch (_: RuntimeException) {
            owner.onPlatformFailure(token, "telecom_denied")
            Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR, "Telecom unavailable"))
        }
    }

    @Synchronized
    fun creationFailed(context: Context, request: ConnectionRequest, incoming: Boolean) {
        val token = token(request)
        val pendingConnection = token?.let { pending[it] }
        if (token == null || !CallIdToken.isValid(token) || request.accountHandle != accountHandle(context) ||
            pendingConnection == null || pendingConnection.incoming != incoming || !pending.remove(token, pendingConnection)
        ) return
        val owner = (context.applicationContext as? SolsalixApplication)?.callOwner ?: return
        if (!owner.ownsSystemAttempt(token)) return
        owner.onPlatformFailure(token, "telecom_denied")
    }

    /**
     * Prefers the live connection's name, then the pending one, and falls back to an empty string.
     */
    fun peerName(token: String): String =
        connections[token]?.peerName ?: pending[token]?.peerName.orEmpty()

    /**
     * These queries return false when no connection exists for the token.
     */
    fun incomingUiIsShown(token: String): Boolean = connections[token]?.incomingUiIsShown() == true

    fun incomingAlertIsStopped(token: String): Boolean = connections[token]?.incomingAlertIsStopped() == true

    fun incomingUiIsRequested(token: String): Boolean = connections[token]?.incomingUiIsRequested() == true

    fun markIncomingUiShown(token: String) { connections[token]?.markIncomingUiShown() }

    fun stopIncomingAlert(token: String) { connections[token]?.stopIncomingAlert() }

    fun audioRoutes(callId: ByteArray): List<CallAudioRoute> = connections[callId.toHex()]?.audioRoutes().orEmpty()

    /**
     * Routing is refused unless the owner claims the token and a connection exists.
     */
    fun requestAudioRoute(context: Context, callId: ByteArray, routeKey: String): Boolean {
        val token = callId.toHex()
        val owner = (context.applicationContext as? SolsalixApplication)?.callOwner ?: return false
        if (!owner.ownsSystemAttempt(token)) return false
        return connections[token]?.requestAudioRoute(routeKey) == true
    }

    /**
     * The result comes from showOngoing, and any exception yields false, even if setActive or
     * talkingStarted had already run.
     */
    fun markActive(callId: ByteArray): Boolean {
        val managed = connections[callId.toHex()] ?: return false
        return runCatching {
            managed.setActive()
            managed.talkingStarted()
            CallNotification.showOngoing(managed.context(), callId.toHex(), managed.peerName)
        }.getOrDefault(false)
    }

    /**
     * A token with nothing recorded is a no-op; otherwise the connection is disconnected with a
     * LOCAL cause.
     */
    @Synchronized
    fun release(context: Context, callId: ByteArray) {
        val token = callId.toHex()
        pending.remove(token)
        audioFocusCallbacks.remove(token)
        connections.remove(token)?.disconnectAndDestroy(DisconnectCause.LOCAL)
    }

    /**
     * Does nothing when the application or its call owner is absent.
     */
    fun routeAction(context: Context, callId: String, action: CallOwnerAction) {
        val runtime = context.applicationContext as? SolsalixApplication ?: return
        runtime.callOwner?.onPlatformAction(action, callId)
    }

    /**
     * If the answer activity cannot be started, the owner receives the same telecom_denied failure
     * used for connection errors.
     */
    fun launchAnswer(context: Context, callId: String) {
        runCatching {
            context.startActivity(CallIntent.answerActivity(context, callId))
        }.onFailure {
            val runtime = context.applicationContext as? SolsalixApplication
            runtime?.callOwner?.onPlatformFailure(callId, "telecom_denied")
        }
    }

    /**
     * A new handle is built each time, so createConnection compares the request's handle by
     * equality rather than by identity.
     */
    private fun accountHandle(context: Context): PhoneAccountHandle =
        PhoneAccountHandle(ComponentName(context, SolsalixConnectionService::class.java), ACCOUNT_ID)

    /**
     * Because this is a data class, the two-argument remove matches any entry with the same
     * direction and peer name.
     */
    private data class PendingConnection(val incoming: Boolean, val peerName: String)
    private data class AudioFocusCallbacks(
        val onGranted: () -> Unit,
        val onLost: () -> Boolean,
    )
}
