/*
 * Drives one voice call at a time between the user, a remote peer, platform telephony and audio
 * services, and a media session. attempt is replaced only on one scheduled executor thread, where
 * actions, signals and media, platform and future callbacks are queued. Work that arrives for an
 * attempt that has since been replaced is dropped by isCurrent. Incoming signals are journaled
 * before receive handles them, and outgoing ones are journaled by send and then retried through
 * CallSignalRetry. UI state goes to a volatile snapshot readable from any thread and is posted to
 * the main looper for Compose. endCurrent is the single teardown path.
 */
package com.solsalix.call

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.LinkedHashSet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

class AndroidCallOwner(
    private val journal: CallJournal,
    private val host: CallHostPort,
    private val mediaFactory: CallMediaFactory,
    private val platform: CallPlatformPort,
    private val codec: CallProtocolCodec,
) {
    private data class Attempt(
        val scope: CallScope,
        val scopeReference: ByteArray,
        val peerName: String,
        val callId: ByteArray,
        val generation: Long,
        val initiatedLocally: Boolean,
        var stage: CallPhase,
        var grant: ByteArray? = null,
        var remainingInviteMillis: Long = 60_000,
        var inviteDeadlineElapsed: Long = 0,
        var offerSdp: String? = null,
        var media: CallMediaSession? = null,
        var outgoingSequence: Long = 0,
        var lastRemoteSequence: Long = 0,
        val recentRemoteSignals: LinkedHashSet<String> = LinkedHashSet(),
        var remoteCandidates: MutableList<CallIceCandidate> = mutableListOf(),
        var remoteIceComplete: Boolean = false,
        var pendingLocalCandidates: MutableList<CallIceCandidate> = mutableListOf(),
        val negotiation: CallNegotiation = CallNegotiation(),
        var remoteDescriptionApplying: Boolean = false,
        var muted: Boolean = false,
        var systemMuted: Boolean = false,
        var pendingLocalIceComplete: Boolean = false,
        var answeredByHuman: Boolean = false,
        @Volatile var audioFocusGranted: Boolean = false,
        @Volatile var audioFocusGeneration: Long = 0,
        var routeChoicePresented: Boolean = false,
        var restartUsed: Boolean = false,
        var restartRequested: Boolean = false,
        var presentationConfirmed: Boolean = false,
        var audioActivated: Boolean = false,
        var negotiationRevision: Int = 0,
        var timeout: ScheduledFuture<*>? = null,
        var timeoutDeadlineElapsed: Long = 0,
        val startedAtMillis: Long = System.currentTimeMillis(),
        var talkFromMillis: Long = 0,
        var reachedPeer: Boolean = false,
    )

    companion object {
        // Call ids are 16 random bytes, carried in text as 32 hex digits.
        private const val CALL_ID_BYTES = 16
        private const val MAX_RECENT_REMOTE_SIGNALS = 64
        private const val MAX_ICE_PER_SIGNAL = 8
        // An invite rings for at most 60 s, and the same span bounds restored offers, BUSY retries
        // and terminal-packet retries.
        private const val INVITE_TTL_MILLIS = 60_000L
        private const val RECONNECT_BUDGET_MILLIS = 20_000L
        private const val CONNECT_BUDGET_MILLIS = 20_000L
        // How long the FAILED state stays published before dismissTerminal is tried.
        private const val FAILURE_DISPLAY_MILLIS = 4_000L
        private const val REASON_BUSY = 3
    }

    /**
     * Compose-observed state, written only inside mainHandler.post, so the main thread alone
     * changes it.
     */
    private val uiStateHolder = mutableStateOf(CallUiState())
    var uiState: CallUiState
        get() = uiStateHolder.value
        private set(value) { uiStateHolder.value = value }
    /**
     * Executor-side copy written before each post, so background callers see the newest state
     * before the main thread applies it.
     */
    @Volatile private var publishedUiState: CallUiState = CallUiState()

    /**
     * Reads the volatile snapshot, so it can be called from any thread.
     */
    fun livePhase(): CallPhase = publishedUiState.phase

    fun liveMessage() = publishedUiState.message

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One daemon thread runs queued work, timeouts, offer retries and delayed dismissals in order,
     * which is why attempt and the retry maps carry no locks. send and sendBusy pass Thread.sleep
     * as the retry delay, so any wait CallSignalRetry takes holds this thread.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "solsalix-android-call-owner").apply { isDaemon = true }
    }
    /**
     * The one live call, or null when idle. While it is set, a new outgoing request is ignored and
     * new offers get BUSY unless the simultaneous-call rule in receive applies.
     */
    private var attempt: Attempt? = null
    /**
     * Lower-case token of a call the user asked to stop. onAttemptAction writes it from the
     * calling thread before the action reaches the queue, so send's keep-going check can end
     * retries for that call early. endCurrent clears it.
     */
    @Volatile private var stopRequestedCallId: String? = null
    /**
     * Incremented for every new attempt; isCurrent compares it together with the call id.
     */
    private var nextGeneration = 0L
    private val random = SecureRandom()
    /**
     * Hex call ids with a retry task already scheduled, so one offer never gets two tasks at once.
     */
    private val pendingOfferRetries = mutableSetOf<String>()
    /**
     * Retry count per offer, used to choose the next backoff; cleared when the offer is accepted
     * or discarded.
     */
    private val offerRetryCounts = mutableMapOf<String, Int>()

    fun currentCallIdForDiagnostics(): ByteArray? {
        val current = publishedUiState
        if (current.phase in setOf(CallPhase.HIDDEN, CallPhase.FAILED, CallPhase.ENDING)) return null
        val text = current.callId ?: return null
        if (!CallIdToken.isValid(text)) return null
        // Each pair of hex digits becomes one byte, so 0aff… yields 0x0A, 0xFF; toByte wraps 255
        // to -1.
        return ByteArray(CALL_ID_BYTES) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /**
     * Runs on the caller's thread. The signal is journaled first, and false is returned if that
     * write is refused. The newest matching peer entry (same scope, call id and sequence) is read
     * back, and its recordedAtMillis replaces the event's, so invite lifetime is measured from the
     * journal's time. true only means receive was queued.
     */
    fun onIncomingSignal(event: IncomingCallSignal): Boolean {
        val signal = event.signal
        if (!journal.record(CallJournal.Entry(
                event.scope.opaqueStorageReference(),
                event.peerName,
                signal,
                event.recordedAtMillis,
                false,
                true,
            ))
        ) return false
        val entry = journal.read()?.lastOrNull {
            it.scopeReference.contentEquals(event.scope.opaqueStorageReference()) &&
                it.receivedFromPeer &&
                it.signal.callId.contentEquals(signal.callId) &&
                it.signal.directionSequence == signal.directionSequence
        } ?: return false
        val durableEvent = event.copy(
            recordedAtMillis = entry.recordedAtMillis,
        )
        execute { receive(durableEvent) }
        return true
    }

    /**
     * Creates a CONFIRM_OUTGOING attempt with a fresh random id and then waits for the user's
     * CONFIRM_OUTGOING action. Nothing goes to the peer yet.
     */
    fun onOutgoingRequested(
        scope: CallScope,
        peerName: String,
        originDiagnosticContext: String? = null,
    ) = execute {
        if (attempt != null) {
            Log.i("SOLSALIX_CALL", "outgoing_requested ignored busy phase=${livePhase()} peer=$peerName")
            return@execute
        }
        Log.i("SOLSALIX_CALL", "outgoing_requested peer=$peerName")
        val reference = scope.opaqueStorageReference()
        val callId = ByteArray(CALL_ID_BYTES).also(random::nextBytes)
        nextGeneration += 1
        val next = Attempt(
            scope = scope,
            scopeReference = reference,
            peerName = peerName,
            callId = callId,
            generation = nextGeneration,
            initiatedLocally = true,
            stage = CallPhase.CONFIRM_OUTGOING,
        )
        attempt = next
        // A failure to link the host action is ignored, and the attempt carries on.
        try {
            host.linkOutgoingAction(scope, next.callId, originDiagnosticContext)
        } catch (_: Throwable) {
        }
        observe(next, CallObservation.OUTGOING_REQUESTED)
        publish(CallPhase.CONFIRM_OUTGOING, peerName)
    }

    /**
     * No expected id is passed, so the action applies to whatever attempt is current.
     */
    fun onUserAction(action: CallOwnerAction) = enqueueUserAction(action, expectedCallId = null)

    /**
     * Answers from the published snapshot on any thread. Ids compare case-insensitively, and a
     * hidden, failed or ending call never counts.
     */
    fun ownsSystemAttempt(expectedCallId: String?): Boolean {
        val current = publishedUiState
        if (!CallIdToken.isValid(expectedCallId)) return false
        return current.callId?.equals(expectedCallId, ignoreCase = true) == true &&
            current.phase !in setOf(CallPhase.HIDDEN, CallPhase.FAILED, CallPhase.ENDING)
    }

    fun onAudioRoutesChanged(expectedCallId: String) = execute {
        val current = attempt ?: return@execute
        if (!CallIdToken.matches(expectedCallId, current.callId)) return@execute
        publishAudioRoutes(current)
    }

    fun onSystemMuteChanged(expectedCallId: String, muted: Boolean) = execute {
        val current = attempt?.takeIf { it.stage == CallPhase.ACTIVE } ?: return@execute
        if (!CallIdToken.matches(expectedCallId, current.callId)) return@execute
        current.systemMuted = muted
        // The effective value also counts the platform's own mute. The UI mute flag stays set
        // while either the user or the system mutes.
        val effectiveMuted = muted || platform.isMicrophoneMuted()
        // Only the mute fields change; phase, message and routes are copied from the last
        // snapshot.
        val next = publishedUiState.copy(
            muted = current.muted || effectiveMuted,
            systemMuted = effectiveMuted,
        )
        publishedUiState = next
        mainHandler.post { uiState = next }
    }

    /**
     * Does nothing unless the call is ACTIVE and the platform implements CallAudioRoutingPort.
     */
    fun requestAudioRoute(expectedCallId: String, routeKey: String) = execute {
        val current = attempt?.takeIf { it.stage == CallPhase.ACTIVE } ?: return@execute
        if (!CallIdToken.matches(expectedCallId, current.callId)) return@execute
        (platform as? CallAudioRoutingPort)?.requestAudioRoute(current.callId, routeKey)
    }

    /**
     * Shows the route picker at most once until CHOOSE_AUDIO_ROUTE resets routeChoicePresented.
     * The choice comes back through requestAudioRoute, so it is queued and checked against the
     * call id again.
     */
    private fun maybeShowAudioRoutes(current: Attempt) {
        if (!isCurrent(current) || current.stage != CallPhase.ACTIVE || current.routeChoicePresented) return
        val routing = platform as? CallAudioRoutingPort ?: return
        val token = CallIdToken.format(current.callId)
        current.routeChoicePresented = routing.showAudioRouteChoice(current.callId) { route ->
            requestAudioRoute(token, route)
        }
    }

    /**
     * Refreshes the mute, speaker and route fields on top of the last snapshot, keeping its phase
     * and message.
     */
    private fun publishAudioRoutes(current: Attempt) {
        if (!isCurrent(current)) return
        val routing = platform as? CallAudioRoutingPort
        val routes = routing?.audioRoutes(current.callId).orEmpty()
        val effectiveSystemMuted = current.systemMuted || platform.isMicrophoneMuted()
        val previous = publishedUiState
        val speaker = routes.any { it.selected && it.speaker }
        val next = previous.copy(
            muted = current.muted || effectiveSystemMuted,
            systemMuted = effectiveSystemMuted,
            speakerActive = speaker,
            audioRoutes = routes,
        )
        publishedUiState = next
        mainHandler.post { uiState = next }
    }

    private fun toggleSpeaker() {
        val current = attempt?.takeIf { it.stage == CallPhase.ACTIVE } ?: return
        val routing = platform as? CallAudioRoutingPort ?: return
        val routes = routing.audioRoutes(current.callId)
        val speaker = routes.any { it.selected && it.speaker }
        // Only switch when the active route is the speaker or the earpiece.
        if (routes.none { it.selected && (it.speaker || it.earpiece) }) return
        // Example: with the earpiece selected, the first speaker route is requested; with the
        // speaker selected, the first earpiece is requested.
        val target = routes.firstOrNull { route ->
            if (speaker) route.earpiece else route.speaker
        } ?: return
        routing.requestAudioRoute(current.callId, target.key)
    }

    fun onPlatformAction(action: CallOwnerAction, expectedCallId: String?) {
        onAttemptAction(action, expectedCallId)
    }

    /**
     * Runs on the caller's thread, and invalid tokens are dropped. For cancel, decline or end of
     * the displayed call, the stop flag is set and the progress tone silenced at once, before the
     * queued action runs.
     */
    fun onAttemptAction(action: CallOwnerAction, expectedCallId: String?) {
        if (!CallIdToken.isValid(expectedCallId)) return
        val canonical = expectedCallId!!.lowercase()
        if (action in setOf(
                CallOwnerAction.CANCEL_OUTGOING,
                CallOwnerAction.DECLINE_INCOMING,
                CallOwnerAction.END_CURRENT,
            ) && publishedUiState.callId?.equals(canonical, ignoreCase = true) == true &&
            publishedUiState.phase !in setOf(CallPhase.HIDDEN, CallPhase.FAILED)
        ) {
            stopRequestedCallId = canonical
            platform.setProgressTone(canonical, null)
        }
        enqueueUserAction(action, canonical)
    }

    /**
     * DISMISS_TERMINAL is handled before the id check because attempt is null after teardown. Any
     * other action carrying an id is dropped unless that id names the current attempt.
     */
    private fun enqueueUserAction(action: CallOwnerAction, expectedCallId: String?) = execute {
        if (action == CallOwnerAction.DISMISS_TERMINAL) {
            dismissTerminal(expectedCallId)
            return@execute
        }
        if (expectedCallId != null && !CallIdToken.matches(expectedCallId, attempt?.callId)) {
            return@execute
        }
        when (action) {
            CallOwnerAction.CONFIRM_OUTGOING -> confirmOutgoing()
            CallOwnerAction.CANCEL_OUTGOING -> endCurrent("cancelled", CallPacketType.CANCEL)
            CallOwnerAction.ANSWER_INCOMING -> answerIncoming()
            CallOwnerAction.DECLINE_INCOMING -> endCurrent("declined", CallPacketType.DECLINE)
            // The packet that ends the call depends on direction and stage, as CallTerminalPolicy
            // decides.
            CallOwnerAction.END_CURRENT -> {
                val current = attempt ?: return@execute
                endCurrent(
                    status = "ended",
                    packetType = CallTerminalPolicy.localEndPacket(
                        current.initiatedLocally,
                        current.stage,
                    ),
                )
            }
            CallOwnerAction.TOGGLE_MUTE -> toggleMute()
            CallOwnerAction.TOGGLE_SPEAKER -> toggleSpeaker()
            CallOwnerAction.CHOOSE_AUDIO_ROUTE -> attempt?.let {
                // Clearing the flag lets the picker show again.
                it.routeChoicePresented = false
                maybeShowAudioRoutes(it)
            }
            CallOwnerAction.DISMISS_TERMINAL -> Unit
        }
    }

    /**
     * Ends the call without a packet if it belongs to this scope. The scope's journal entries are
     * removed either way.
     */
    fun onScopeDestroyed(scope: CallScope) = execute {
        val current = attempt
        if (current != null && host.sameScope(current.scope, scope)) {
            endCurrent("scope_destroyed", packetType = null)
        }
        journal.removeScope(scope.opaqueStorageReference())
    }

    fun onPlatformFailure(callId: String, reason: String = "telecom_denied") {
        execute {
            val current = attempt ?: return@execute
            if (CallIdToken.matches(callId, current.callId)) fail(current, reason)
        }
    }

    /**
     * Any Exception thrown by queued work fails whatever attempt is current at that moment with
     * media_failed. Other Throwables are not caught here.
     */
    private fun execute(work: () -> Unit) {
        executor.execute {
            try {
                work()
            } catch (failure: Exception) {
                Log.e("SOLSALIX_CALL", "call operation failed", failure)
                attempt?.let { fail(it, "media_failed") }
            }
        }
    }

    /**
     * Host observation errors are swallowed so they never interrupt the call flow.
     */
    private fun observe(current: Attempt, event: CallObservation, reason: String? = null) {
        runCatching {
            host.observe(current.scope, current.callId, event, reason, current.initiatedLocally)
        }
    }

    /**
     * Only the first confirmation for the current unanswered incoming attempt counts. If the
     * platform did not show the call, or the journal cannot mark it presented, the caller gets
     * BUSY. Otherwise RINGING is sent and the no-answer timer restarts with what is left of the
     * ring deadline.
     */
    fun onIncomingPresented(callId: String, shown: Boolean) = execute {
        val current = attempt ?: return@execute
        if (!CallIdToken.matches(callId, current.callId) || current.initiatedLocally ||
            current.stage != CallPhase.INCOMING || current.presentationConfirmed
        ) return@execute
        if (!shown) {
            endCurrent("telecom_denied", CallPacketType.BUSY)
            return@execute
        }
        if (!journal.markPresented(current.scopeReference, current.callId)) {
            endCurrent("transport_failed", CallPacketType.BUSY)
            return@execute
        }
        current.presentationConfirmed = true
        observe(current, CallObservation.INCOMING_PRESENTED)
        send(current, CallPacketType.RINGING, ByteArray(0), 0)
        scheduleTimeout(current, remainingInvite(current), "no_answer")
    }

    /**
     * Runs on the caller's thread. Peer offers recorded within the last 60 s, with none dated in
     * the future, are restorable, one per scope and call id. Every other scope and call id in the
     * journal is cleared from the host and the platform.
     */
    fun restorePendingIncoming() {
        val entries = journal.read() ?: return
        val now = System.currentTimeMillis()
        val offers = entries.filter {
            it.receivedFromPeer && it.signal.type == CallPacketType.OFFER
        }
        // Example: an offer recorded 45 s ago is restored with 15 s left, while one from 90 s ago
        // is treated as stale.
        val restorable = offers.filter { now - it.recordedAtMillis in 0L..INVITE_TTL_MILLIS }
            .distinctBy { "${it.scopeReference.toHexKey()}:${it.signal.callId.toHexKey()}" }
        val freshOfferKeys = restorable.map {
            "${it.scopeReference.toHexKey()}:${it.signal.callId.toHexKey()}"
        }.toSet()
        entries.distinctBy { "${it.scopeReference.toHexKey()}:${it.signal.callId.toHexKey()}" }
            .filter { "${it.scopeReference.toHexKey()}:${it.signal.callId.toHexKey()}" !in freshOfferKeys }
            .forEach { stale ->
                val scope = host.restoreScope(stale.scopeReference)
                if (scope != null) {
                    host.clearAttempt(scope, stale.signal.callId)
                }
                platform.releaseCall(stale.signal.callId)
                // Journal entries survive only when the scope is restored and the first entry kept
                // for that call is a terminal signal.
                if (scope == null || !CallTerminalPolicy.isTerminal(stale.signal.type)) {
                    journal.removeCall(stale.scopeReference, stale.signal.callId)
                }
            }
        restorable.forEach { entry ->
            val scope = host.restoreScope(entry.scopeReference)
            if (scope == null) {
                journal.removeCall(entry.scopeReference, entry.signal.callId)
                return@forEach
            }
            // Restorable offers go back through onIncomingSignal with their journal time, so the
            // ring keeps counting from the original receipt.
            onIncomingSignal(
                IncomingCallSignal(
                    scope,
                    entry.peerName,
                    entry.signal,
                    false,
                    entry.recordedAtMillis,
                    entry.presented,
                ),
            )
        }
    }

    /**
     * keepJournal leaves the journal entries for restorePendingIncoming and suppresses any
     * terminal packet.
     */
    fun closeForProcessShutdown() = execute {
        publishedUiState.callId?.let { platform.setProgressTone(it, null) }
        endCurrent("process_lost", packetType = null, keepJournal = true)
    }

    private fun confirmOutgoing() {
        // Acts only in CONFIRM_OUTGOING. Each later check ends the attempt through fail with its
        // own reason.
        val current = attempt?.takeIf { it.stage == CallPhase.CONFIRM_OUTGOING } ?: return
        Log.i("SOLSALIX_CALL", "confirm_outgoing peer=${current.peerName}")
        current.stage = CallPhase.FETCHING_MEDIA
        publish(CallPhase.FETCHING_MEDIA, current.peerName)
        if (!host.isCompatible(current.scope)) return fail(current, "incompatible")
        if (!host.registerAttempt(current.scope, current.callId)) return fail(current, "busy")
        if (!platform.startCallForeground(false, current.callId)) {
            return fail(current, "telecom_denied")
        }
        if (!platform.placeOutgoingCall(current.callId, current.peerName)) {
            return fail(current, "telecom_denied")
        }
        val grant = host.issueDeliveryGrant(current.scope, current.callId)
            ?: return fail(current, "transport_failed")
        if (grant.remainingMillis <= 0) return fail(current, "transport_failed")
        current.grant = grant.opaque
        // The ring lasts the grant's remaining time, capped at 60 s: 45 s stays 45 s and 90 s
        // becomes 60 s. The deadline runs on the monotonic clock.
        current.remainingInviteMillis = grant.remainingMillis.coerceAtMost(INVITE_TTL_MILLIS)
        current.inviteDeadlineElapsed = SystemClock.elapsedRealtime() + current.remainingInviteMillis
        val credentials = host.requestTurnCredentials(current.scope, current.callId, grant.opaque)
            ?: return fail(current, "transport_failed")
        val media = mediaFactory.create(credentials, listenerFor(current))
            ?: return fail(current, "media_failed")
        current.media = media
        current.negotiation.begin()
        // The future completes on another thread, so the result is handled on the executor and
        // ignored if this attempt was replaced. It also fails with expired if the ring time ran
        // out while the offer was built.
        media.createOffer().whenComplete { sdp, failure ->
            execute {
                if (!isCurrent(current)) return@execute
                if (failure != null || sdp.isNullOrBlank()) return@execute fail(current, "media_failed")
                if (remainingInvite(current) <= 0) return@execute fail(current, "expired")
                val body = codec.encodeOffer(grant.opaque, sdp, 0)
                    ?: return@execute fail(current, "transport_failed")
                if (!send(current, CallPacketType.OFFER, body, 0)) {
                    return@execute fail(current, "transport_failed")
                }
                // From here the listener sends local ICE directly. Candidates buffered earlier go
                // out in flushLocalCandidates below.
                current.negotiation.localDescriptionSent()
                observe(current, CallObservation.LOCAL_DESCRIPTION_SET)
                current.stage = CallPhase.OUTGOING
                // reachedPeer lets recordCallLine log this outgoing call.
                current.reachedPeer = true
                publish(CallPhase.OUTGOING, current.peerName)
                scheduleTimeout(current, remainingInvite(current), "no_answer")
                flushLocalCandidates(current)
            }
        }
    }

    /**
     * Acts only on an INCOMING attempt. The stored offer is removed from the journal and the alert
     * stopped first, and a failure at either step declines the call. The ring timer is cancelled
     * because the call now waits on media instead.
     */
    private fun answerIncoming() {
        val current = attempt?.takeIf { it.stage == CallPhase.INCOMING } ?: return
        val remaining = remainingInvite(current)
        if (remaining <= 0) return endCurrent("expired", CallPacketType.DECLINE)
        if (!journal.removeIncomingOffer(current.scopeReference, current.callId)) {
            return endCurrent("storage_failed", CallPacketType.DECLINE)
        }
        observe(current, CallObservation.ANSWER_REQUESTED)
        if (!platform.stopIncomingAlert(current.callId)) {
            return endCurrent("telecom_denied", CallPacketType.DECLINE)
        }
        current.timeout?.cancel(false)
        current.answeredByHuman = true
        current.stage = CallPhase.ANSWERING
        publish(CallPhase.ANSWERING, current.peerName)
        // The permission result may arrive later on the executor, and it is dropped if the attempt
        // changed meanwhile.
        ensureMicrophonePermission(current) { granted ->
            if (!isCurrent(current)) return@ensureMicrophonePermission
            if (!granted) return@ensureMicrophonePermission endCurrent(
                "permission_denied",
                CallPacketType.DECLINE,
            )
            if (!platform.startCallForeground(false, current.callId)) {
                return@ensureMicrophonePermission endCurrent("telecom_denied", CallPacketType.DECLINE)
            }
            val grant = current.grant ?: return@ensureMicrophonePermission endCurrent(
                "expired",
                CallPacketType.DECLINE,
            )
            val credentials = host.requestTurnCredentials(current.scope, current.callId, grant)
                ?: return@ensureMicrophonePermission endCurrent("transport_failed", CallPacketType.DECLINE)
            val media = mediaFactory.create(credentials, listenerFor(current))
                ?: return@ensureMicrophonePermission endCurrent("media_failed", CallPacketType.DECLINE)
            current.media = media
            val offer = current.offerSdp ?: return@ensureMicrophonePermission endCurrent(
                "media_failed",
                CallPacketType.DECLINE,
            )
            current.remoteDescriptionApplying = true
            media.acceptOfferAndCreateAnswer(offer).whenComplete { answer, failure ->
                execute {
                    if (!isCurrent(current)) return@execute
                    if (failure != null || answer.isNullOrBlank()) {
                        Log.e("SOLSALIX_CALL", "answer failed: ${failure?.message}", failure)
                        return@execute endCurrent("media_failed", CallPacketType.DECLINE)
                    }
                    val body = codec.encodeAnswer(answer)
                        ?: return@execute endCurrent("transport_failed", CallPacketType.DECLINE)
                    if (!send(current, CallPacketType.ANSWER, body, current.negotiationRevision)) {
                        return@execute endCurrent("transport_failed", CallPacketType.DECLINE)
                    }
                    current.remoteDescriptionApplying = false
                    current.negotiation.remoteDescriptionApplied()
                    observe(current, CallObservation.REMOTE_DESCRIPTION_SET)
                    current.negotiation.localDescriptionSent()
                    observe(current, CallObservation.LOCAL_DESCRIPTION_SET)
                    // With both descriptions done, the call enters CONNECTING with a 20 s budget.
                    // Local ICE is then flushed, buffered remote ICE applied, and audio started
                    // once the negotiation is ready.
                    beginConnecting(current)
                    flushLocalCandidates(current)
                    applyBufferedCandidates(current)
                    activateAudio(current)
                }
            }
        }
    }

    /**
     * Handles a journaled signal on the executor. Signals for the current call are filtered by
     * scope, sequence, revision and content before dispatch. Anything else matters only if it is a
     * new OFFER.
     */
    private fun receive(event: IncomingCallSignal) {
        val signal = event.signal
        val current = attempt
        if (current != null && signal.callId.contentEquals(current.callId)) {
            if (!host.sameScope(current.scope, event.scope)) {
                journal.removeCall(event.scope.opaqueStorageReference(), signal.callId)
                return
            }
            // Sequences must rise but may skip: with 5 seen, another 5 is dropped and 7 is
            // accepted.
            if (signal.directionSequence <= current.lastRemoteSequence) return
            // Non-terminal, non-OFFER signals must carry the current revision, so ICE or answers
            // from before a restart are dropped. OFFER is exempt because a restart offer carries a
            // newer revision.
            if (!CallTerminalPolicy.isTerminal(signal.type) &&
                signal.type != CallPacketType.OFFER &&
                signal.revision != current.negotiationRevision
            ) return
            // The sequence advances before the content check, so a repeated body still moves it
            // forward.
            current.lastRemoteSequence = signal.directionSequence
            // Ignore signals whose content was already seen recently.
            if (!current.recentRemoteSignals.add(remoteFingerprint(signal))) return
            if (current.recentRemoteSignals.size > MAX_RECENT_REMOTE_SIGNALS) {
                current.recentRemoteSignals.remove(current.recentRemoteSignals.first())
            }
            when (signal.type) {
                CallPacketType.RINGING -> {
                    // Only the caller, while its ring is unanswered, shows peer ringing and plays
                    // ringback.
                    if (current.initiatedLocally && current.stage == CallPhase.OUTGOING &&
                        !current.remoteDescriptionApplying &&
                        !current.negotiation.remoteDescriptionApplied
                    ) {
                        publish(CallPhase.OUTGOING, current.peerName, "peer_ringing")
                        platform.setProgressTone(
                            CallIdToken.format(current.callId),
                            CallProgressTone.RINGBACK,
                        )
                    }
                }
                CallPacketType.ANSWER -> applyAnswer(current, signal)
                CallPacketType.ICE -> applyIce(current, signal)
                CallPacketType.DECLINE -> endCurrent("declined", packetType = null)
                // For the caller, the busy tone starts after teardown.
                CallPacketType.BUSY -> endCurrent(
                    "busy",
                    packetType = null,
                    remoteBusy = current.initiatedLocally,
                )
                CallPacketType.CANCEL -> endCurrent("cancelled", packetType = null)
                CallPacketType.HANGUP -> endCurrent("remote_ended", packetType = null)
                CallPacketType.RESTART_REQUEST -> handleRestartRequest(current)
                CallPacketType.OFFER -> handleRestartOffer(current, signal)
            }
            return
        }

        // Non-offers for other calls, and offers with a negative revision, are dropped. Their
        // journal entries are removed unless a terminal is already stored.
        if (signal.type != CallPacketType.OFFER || signal.revision < 0) {
            if (!journal.hasTerminal(event.scope.opaqueStorageReference(), signal.callId)) {
                journal.removeCall(event.scope.opaqueStorageReference(), signal.callId)
            }
            return
        }
        // On simultaneous calls, our call is replaced only if we are the caller, still fetching
        // media or ringing, and the event says the incoming side wins. Otherwise the newcomer gets
        // BUSY.
        if (current != null) {
            if (!current.initiatedLocally ||
                current.stage !in setOf(CallPhase.FETCHING_MEDIA, CallPhase.OUTGOING) ||
                !event.incomingWinsSimultaneousCall
            ) {
                sendBusy(event.scope, signal.callId)
                journal.removeCall(event.scope.opaqueStorageReference(), signal.callId)
                return
            }
            endCurrent("superseded", CallPacketType.CANCEL)
        }
        acceptIncomingOffer(event)
    }

    /**
     * Called from receive and from retry tasks. A stored terminal ends the attempt silently, and
     * expired or undecodable offers are discarded. An owner already busy answers BUSY.
     * Compatibility or grant-validation failures are retried until the stored offer expires.
     */
    private fun acceptIncomingOffer(event: IncomingCallSignal) {
        val signal = event.signal
        if (journal.hasTerminal(event.scope.opaqueStorageReference(), signal.callId)) return
        val replayKey = signal.callId.toHexKey()
        val durableRemaining = remainingStoredOfferMillis(event)
        if (durableRemaining <= 0) {
            discardPendingOffer(event, replayKey)
            return
        }
        if (attempt != null) {
            sendBusy(event.scope, signal.callId)
            discardPendingOffer(event, replayKey)
            return
        }

        val offer = codec.decodeOffer(signal.body, signal.revision) ?: run {
            discardPendingOffer(event, replayKey)
            return
        }
        if (!host.isCompatible(event.scope)) {
            scheduleIncomingOfferRetry(event, replayKey)
            return
        }
        val storedGrant = host.validateDeliveryGrant(event.scope, signal.callId, offer.ticket)
        if (storedGrant == null) {
            scheduleIncomingOfferRetry(event, replayKey)
            return
        }
        if (storedGrant.remainingMillis <= 0) {
            discardPendingOffer(event, replayKey)
            return
        }
        if (!host.registerAttempt(event.scope, signal.callId)) {
            sendBusy(event.scope, signal.callId)
            discardPendingOffer(event, replayKey)
            return
        }
        pendingOfferRetries -= replayKey
        offerRetryCounts -= replayKey
        nextGeneration += 1
        // The ring lasts as long as both the grant and the stored offer still live.
        val ringMillis = minOf(storedGrant.remainingMillis, durableRemaining).coerceAtMost(INVITE_TTL_MILLIS)
        // Example: a grant with 30 s left and an offer recorded 50 s ago (10 s left) give a 10 s
        // ring. lastRemoteSequence starts at the offer's sequence, so the same offer arriving
        // again is dropped.
        val next = Attempt(
            scope = event.scope,
            scopeReference = event.scope.opaqueStorageReference(),
            peerName = event.peerName,
            callId = signal.callId,
            generation = nextGeneration,
            initiatedLocally = false,
            stage = CallPhase.INCOMING,
            grant = offer.ticket,
            remainingInviteMillis = ringMillis,
            inviteDeadlineElapsed = SystemClock.elapsedRealtime() + ringMillis,
            offerSdp = offer.sdp,
            lastRemoteSequence = signal.directionSequence,
        )
        attempt = next
        observe(next, CallObservation.INCOMING_RECEIVED)
        next.stage = CallPhase.INCOMING
        publish(CallPhase.INCOMING, next.peerName)
        // If the platform cannot show the call, the caller gets BUSY.
        if (!platform.startIncomingCallForeground(next.callId, next.peerName)) {
            return endCurrent("telecom_denied", CallPacketType.BUSY)
        }
        if (!platform.presentIncomingCall(next.callId, next.peerName)) {
            return endCurrent("telecom_denied", CallPacketType.BUSY)
        }
        scheduleTimeout(next, remainingInvite(next), "no_answer")
    }

    /**
     * Delays are 500, 1500 and 3500 ms, then 7500 ms from the fourth retry on, cut to the offer's
     * remaining life. With 2 s left, the third retry waits 2000 ms instead of 3500.
     */
    private fun scheduleIncomingOfferRetry(event: IncomingCallSignal, replayKey: String) {
        val remaining = remainingStoredOfferMillis(event)
        if (remaining <= 0) {
            discardPendingOffer(event, replayKey)
            return
        }
        if (!pendingOfferRetries.add(replayKey)) return
        val attempts = offerRetryCounts.getOrDefault(replayKey, 0)
        offerRetryCounts[replayKey] = attempts + 1
        // Back off between retries, never past the stored offer's lifetime.
        val delay = when (attempts) {
            0 -> 500L
            1 -> 1_500L
            2 -> 3_500L
            else -> 7_500L
        }
        executor.schedule<Unit>({
            pendingOfferRetries -= replayKey
            // When the retry fires, an idle owner tries again. An owner busy with another call
            // replies BUSY, and one already holding this call does nothing.
            if (attempt == null) {
                acceptIncomingOffer(event)
            } else if (attempt?.callId?.contentEquals(event.signal.callId) != true) {
                sendBusy(event.scope, event.signal.callId)
                discardPendingOffer(event, replayKey)
            }
        }, delay.coerceAtMost(remaining), TimeUnit.MILLISECONDS)
    }

    private fun discardPendingOffer(event: IncomingCallSignal, replayKey: String) {
        pendingOfferRetries -= replayKey
        offerRetryCounts -= replayKey
        journal.removeCall(event.scope.opaqueStorageReference(), event.signal.callId)
    }

    /**
     * Example: an offer recorded 50 s ago gives 10 s, and one from 70 s ago gives 0.
     */
    private fun remainingStoredOfferMillis(event: IncomingCallSignal): Long {
        return (event.recordedAtMillis + INVITE_TTL_MILLIS - System.currentTimeMillis())
            .coerceAtLeast(0)
    }

    /**
     * Only the caller applies an answer, one at a time, and only while ringing or reconnecting.
     */
    private fun applyAnswer(current: Attempt, signal: CallSignal) {
        if (!current.initiatedLocally || current.remoteDescriptionApplying ||
            current.stage !in setOf(CallPhase.OUTGOING, CallPhase.RECONNECTING)
        ) return
        platform.setProgressTone(CallIdToken.format(current.callId), null)
        val sdp = codec.decodeAnswer(signal.body) ?: return fail(current, "media_failed")
        val media = current.media ?: return fail(current, "media_failed")
        // The captured revision makes the completion do nothing if a restart has begun another
        // round in the meantime.
        val revision = current.negotiationRevision
        current.remoteDescriptionApplying = true
        media.applyAnswer(sdp).whenComplete { _, failure ->
            execute {
                if (!isCurrent(current) || current.negotiationRevision != revision) return@execute
                current.remoteDescriptionApplying = false
                if (failure != null) return@execute fail(current, "media_failed")
                current.negotiation.remoteDescriptionApplied()
                observe(current, CallObservation.REMOTE_DESCRIPTION_SET)
                beginConnecting(current)
                applyBufferedCandidates(current)
                activateAudio(current)
            }
        }
    }

    /**
     * Candidates collect until the remote description is applied. End-of-candidates, once seen,
     * stays set until it is delivered.
     */
    private fun applyIce(current: Attempt, signal: CallSignal) {
        val ice = codec.decodeIce(signal.body) ?: return
        current.remoteCandidates.addAll(ice.candidates)
        current.remoteIceComplete = current.remoteIceComplete || ice.endOfCandidates
        applyBufferedCandidates(current)
    }

    /**
     * Never moves an ACTIVE call back. The 20 s timer ends the call with media_failed if the call
     * does not become active in time.
     */
    private fun beginConnecting(current: Attempt) {
        if (!isCurrent(current) || current.stage == CallPhase.ACTIVE) return
        current.stage = CallPhase.CONNECTING
        publish(CallPhase.CONNECTING, current.peerName)
        scheduleTimeout(current, CONNECT_BUDGET_MILLIS, "media_failed")
    }

    /**
     * Only the caller restarts, once per call, and only while ACTIVE; the callee asks for a
     * restart with RESTART_REQUEST.
     */
    private fun handleRestartRequest(current: Attempt) {
        if (!current.initiatedLocally || current.restartUsed ||
            current.stage != CallPhase.ACTIVE
        ) return
        startIceRestart(current)
    }

    /**
     * Callee side of a restart. The offer must carry a revision above the current one and arrive
     * while ACTIVE or RECONNECTING.
     */
    private fun handleRestartOffer(current: Attempt, signal: CallSignal) {
        if (current.initiatedLocally ||
            current.stage !in setOf(CallPhase.ACTIVE, CallPhase.RECONNECTING) ||
            signal.revision <= current.negotiationRevision
        ) return
        val offer = codec.decodeOffer(signal.body, signal.revision) ?: return
        // Restart offers carry no delivery ticket.
        if (offer.ticket.isNotEmpty()) return
        // Adopting the new revision makes receive drop later signals tagged with older ones.
        current.negotiationRevision = signal.revision
        current.negotiation.begin()
        current.remoteDescriptionApplying = true
        current.stage = CallPhase.RECONNECTING
        publish(CallPhase.RECONNECTING, current.peerName)
        scheduleTimeout(current, CONNECT_BUDGET_MILLIS, "media_failed")
        val revision = current.negotiationRevision
        current.media?.acceptOfferAndCreateAnswer(offer.sdp)?.whenComplete { answer, failure ->
            execute {
                if (!isCurrent(current) || current.negotiationRevision != revision) return@execute
                if (failure != null || answer.isNullOrBlank()) {
                    return@execute endCurrent("media_failed", CallPacketType.HANGUP)
                }
                val body = codec.encodeAnswer(answer) ?: return@execute endCurrent(
                    "transport_failed",
                    CallPacketType.HANGUP,
                )
                if (!send(current, CallPacketType.ANSWER, body, current.negotiationRevision)) {
                    return@execute endCurrent("transport_failed", CallPacketType.HANGUP)
                }
                current.remoteDescriptionApplying = false
                current.negotiation.remoteDescriptionApplied()
                observe(current, CallObservation.REMOTE_DESCRIPTION_SET)
                current.negotiation.localDescriptionSent()
                observe(current, CallObservation.LOCAL_DESCRIPTION_SET)
                flushLocalCandidates(current)
                applyBufferedCandidates(current)
                activateAudio(current)
            }
        }
    }

    /**
     * Uses up the single restart. The revision rises, RECONNECTING gets a 20 s budget, and the new
     * offer goes out with an empty ticket. Without a media session the call is hung up at once.
     */
    private fun startIceRestart(current: Attempt) {
        current.restartUsed = true
        current.negotiationRevision += 1
        current.negotiation.begin()
        current.stage = CallPhase.RECONNECTING
        publish(CallPhase.RECONNECTING, current.peerName)
        scheduleTimeout(current, RECONNECT_BUDGET_MILLIS, "media_failed")
        val revision = current.negotiationRevision
        current.media?.restartIce(revision)?.also { future ->
            future.whenComplete { offer, failure ->
                execute {
                    if (!isCurrent(current) || current.negotiationRevision != revision) return@execute
                    val body = if (failure == null && !offer.isNullOrBlank()) {
                        codec.encodeOffer(ByteArray(0), offer, current.negotiationRevision)
                    } else {
                        null
                    }
                    if (body == null ||
                        !send(current, CallPacketType.OFFER, body, current.negotiationRevision)
                    ) {
                        return@execute endCurrent("media_failed", CallPacketType.HANGUP)
                    }
                    current.negotiation.localDescriptionSent()
                    observe(current, CallObservation.LOCAL_DESCRIPTION_SET)
                    flushLocalCandidates(current)
                }
            }
        } ?: endCurrent("media_failed", CallPacketType.HANGUP)
    }

    /**
     * Media callbacks arrive on other threads and are queued. Each is bound to one attempt and
     * ignored once that attempt is no longer current.
     */
    private fun listenerFor(current: Attempt) = object : CallMediaListener {
        override fun onLocalIce(candidate: CallIceCandidate) = execute {
            if (!isCurrent(current)) return@execute
            // Local candidates wait until our description is sent, so ICE never goes out ahead of
            // the OFFER or ANSWER.
            if (!current.negotiation.localDescriptionSent) {
                current.pendingLocalCandidates.add(candidate)
            } else {
                sendIce(current, listOf(candidate), endOfCandidates = false)
            }
        }

        override fun onIceComplete() = execute {
            if (!isCurrent(current)) return@execute
            if (current.negotiation.localDescriptionSent) {
                sendIce(current, emptyList(), endOfCandidates = true)
            } else {
                current.pendingLocalIceComplete = true
            }
        }

        override fun onConnected() = execute {
            if (!isCurrent(current)) return@execute
            current.negotiation.connected()
            observe(current, CallObservation.ICE_CONNECTED)
            activateAudio(current)
        }

        // A permanent loss hangs up, and outside ACTIVE the running connect timer decides. In
        // ACTIVE the caller uses its one restart. Otherwise, the first loss sends RESTART_REQUEST
        // with a 20 s budget and a second loss hangs up.
        override fun onDisconnected(permanent: Boolean) = execute {
            if (!isCurrent(current)) return@execute
            current.negotiation.disconnected()
            observe(current, CallObservation.ICE_DISCONNECTED)
            if (permanent) return@execute endCurrent("media_failed", CallPacketType.HANGUP)
            if (current.stage != CallPhase.ACTIVE) return@execute
            if (current.initiatedLocally && !current.restartUsed) {
                startIceRestart(current)
            } else if (current.restartRequested) {
                endCurrent("media_failed", CallPacketType.HANGUP)
            } else {
                current.restartRequested = true
                current.stage = CallPhase.RECONNECTING
                publish(CallPhase.RECONNECTING, current.peerName)
                send(current, CallPacketType.RESTART_REQUEST, ByteArray(0), current.negotiationRevision)
                scheduleTimeout(current, RECONNECT_BUDGET_MILLIS, "media_failed")
            }
        }

        override fun onFailure(reason: String) = execute {
            if (isCurrent(current)) endCurrent("media_failed", CallPacketType.HANGUP)
        }
    }

    /**
     * Audio starts only after a human answer (callee) or an applied answer (caller), and only with
     * a ready negotiation. Setup runs once per attempt; later calls, such as after a reconnect,
     * only mark the call ACTIVE again while focus is held.
     */
    private fun activateAudio(current: Attempt) {
        if (!isCurrent(current) || !answeredByHumanOrLocallyConfirmed(current)) return
        if (!current.negotiation.ready) return
        if (current.audioActivated) {
            if (current.audioFocusGranted) markActive(current)
            return
        }
        current.audioActivated = true
        ensureMicrophonePermission(current) { granted ->
            if (!isCurrent(current)) return@ensureMicrophonePermission
            if (!granted) return@ensureMicrophonePermission endCurrent(
                "permission_denied",
                CallPacketType.HANGUP,
            )
            if (!platform.startCallForeground(true, current.callId)) {
                return@ensureMicrophonePermission endCurrent("telecom_denied", CallPacketType.HANGUP)
            }
            if (!platform.updateCallConnected(current.callId)) {
                return@ensureMicrophonePermission endCurrent("telecom_denied", CallPacketType.HANGUP)
            }
            current.stage = CallPhase.CONNECTING
            publish(CallPhase.CONNECTING, current.peerName)
            // Each focus request gets a new generation. Callbacks from an older request, or
            // arriving after endCurrent bumps the generation, change nothing.
            current.audioFocusGranted = false
            current.audioFocusGeneration += 1
            val generation = current.audioFocusGeneration
            val accepted = platform.requestAudioFocus(current.callId, {
                // Set on the platform's thread, which is why the field is @Volatile; the rest runs
                // on the executor.
                if (current.audioFocusGeneration == generation) current.audioFocusGranted = true
                execute {
                    if (!isCurrent(current) || !current.audioFocusGranted ||
                        current.audioFocusGeneration != generation
                    ) return@execute
                    val media = current.media
                    if (media == null || !media.setAudioEnabled(true)) {
                        return@execute endCurrent("media_failed", CallPacketType.HANGUP)
                    }
                    observe(current, CallObservation.AUDIO_FOCUS_GRANTED)
                    markActive(current)
                }
            }, {
                // Audio is disabled right away on the platform's thread, and the session is closed
                // if that fails. The call is then hung up on the executor.
                if (current.audioFocusGeneration == generation) {
                    current.audioFocusGranted = false
                    current.media?.let { media ->
                        if (!media.setAudioEnabled(false)) media.close()
                    }
                    execute {
                        if (!isCurrent(current) || current.audioFocusGeneration != generation) return@execute
                        observe(current, CallObservation.AUDIO_FOCUS_LOST)
                        endCurrent("media_failed", CallPacketType.HANGUP)
                    }
                }
                true
            })
            // A refused focus request hangs up.
            if (!accepted) endCurrent("media_failed", CallPacketType.HANGUP)
        }
    }

    /**
     * Requires focus and a ready negotiation, and clears the timer. talkFromMillis keeps the first
     * activation time, so a reconnect does not reset talk time, and ACTIVE is observed only on the
     * transition.
     */
    private fun markActive(current: Attempt) {
        if (!isCurrent(current) || !current.audioFocusGranted ||
            !current.negotiation.ready
        ) return
        current.timeout?.cancel(false)
        current.timeout = null
        val becameActive = current.stage != CallPhase.ACTIVE
        if (becameActive && current.talkFromMillis == 0L) {
            current.talkFromMillis = System.currentTimeMillis()
        }
        current.stage = CallPhase.ACTIVE
        publish(CallPhase.ACTIVE, current.peerName)
        if (becameActive) observe(current, CallObservation.ACTIVE)
        publishAudioRoutes(current)
    }

    /**
     * An encoding failure ends the call with media_failed, and a failed send ends it with
     * transport_failed.
     */
    private fun sendIce(current: Attempt, candidates: List<CallIceCandidate>, endOfCandidates: Boolean) {
        val body = codec.encodeIce(candidates, endOfCandidates) ?: return endCurrent(
            "media_failed",
            CallPacketType.HANGUP,
        )
        if (!send(current, CallPacketType.ICE, body, current.negotiationRevision)) {
            endCurrent("transport_failed", CallPacketType.HANGUP)
        }
    }

    /**
     * The buffer is copied and cleared, then sent in chunks of at most 8 (19 candidates go as 8,
     * 8, 3). Sending stops if a send ended the call, and a pending end-of-candidates goes last.
     */
    private fun flushLocalCandidates(current: Attempt) {
        val candidates = current.pendingLocalCandidates.toList()
        current.pendingLocalCandidates.clear()
        candidates.chunked(MAX_ICE_PER_SIGNAL).forEach { chunk ->
            if (!isCurrent(current)) return
            sendIce(current, chunk, endOfCandidates = false)
        }
        if (isCurrent(current) && current.pendingLocalIceComplete) {
            current.pendingLocalIceComplete = false
            sendIce(current, emptyList(), endOfCandidates = true)
        }
    }

    /**
     * Runs only once the remote description is applied. Any candidate the session rejects hangs up
     * the call, and end-of-candidates is passed on once.
     */
    private fun applyBufferedCandidates(current: Attempt) {
        if (!isCurrent(current) || !current.negotiation.remoteDescriptionApplied) return
        val media = current.media ?: return
        val candidates = current.remoteCandidates.toList()
        current.remoteCandidates.clear()
        candidates.forEach {
            if (!media.addRemoteIce(it)) return endCurrent("media_failed", CallPacketType.HANGUP)
        }
        if (current.remoteIceComplete) {
            current.remoteIceComplete = false
            media.addRemoteIceComplete()
        }
    }

    /**
     * Used for calls that have no attempt here, so the sequence is fixed at 1 and revision at 0.
     * Runs on the executor thread: CallSignalRetry's at most three sends, until delivered, refused or
     * the 60 s deadline passes.
     */
    private fun sendBusy(scope: CallScope, callId: ByteArray) {
        val signal = CallSignal(
            type = CallPacketType.BUSY,
            callId = callId,
            directionSequence = 1,
            revision = 0,
            body = codec.encodeReason(REASON_BUSY),
        )
        // The keep-going check below always returns true, so a stop request does not shorten BUSY.
        // Each try gets the time left before the deadline.
        val deadline = SystemClock.elapsedRealtime() + INVITE_TTL_MILLIS
        CallSignalRetry.send(
            signal,
            deadline,
            { SystemClock.elapsedRealtime() },
            { true },
            { delayMillis -> Thread.sleep(delayMillis) },
            { given ->
                val remaining = (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0)
                host.send(scope, given, remaining)
            },
        )
    }

    /**
     * Types that CallTerminalPolicy allows after the end may go out for an attempt that is no
     * longer current; all other types need a current attempt. Sequence numbers rise by one per
     * send and stop at Long.MAX_VALUE. The signal is journaled before sending, and a refused
     * journal write still uses up the number.
     */
    private fun send(
        current: Attempt,
        type: CallPacketType,
        body: ByteArray,
        revision: Int,
    ): Boolean {
        val terminalAttempt = CallTerminalPolicy.maySendAfterEnd(type)
        if (!isCurrent(current) && !terminalAttempt) return false
        if (current.outgoingSequence == Long.MAX_VALUE) return false
        current.outgoingSequence += 1
        val signal = CallSignal(type, current.callId, current.outgoingSequence, revision, body)
        if (!journal.record(CallJournal.Entry(
                current.scopeReference,
                current.peerName,
                signal,
                System.currentTimeMillis(),
                true,
                false,
            ))
        ) return false
        val now = SystemClock.elapsedRealtime()
        // Example: in CONNECTING, with the timer due in 12 s, retries get 12 s. The fetching,
        // ringing and answering stages get the ring time left, and other stages or terminal
        // packets get 60 s.
        val retryBudget = if (terminalAttempt) {
            INVITE_TTL_MILLIS
        } else when (current.stage) {
            CallPhase.FETCHING_MEDIA,
            CallPhase.OUTGOING,
            CallPhase.INCOMING,
            CallPhase.ANSWERING -> remainingInvite(current)
            CallPhase.CONNECTING -> (current.timeoutDeadlineElapsed - now).coerceAtLeast(0)
            else -> INVITE_TTL_MILLIS
        }
        val deadline = now + retryBudget
        return CallSignalRetry.send(
            signal,
            deadline,
            { SystemClock.elapsedRealtime() },
            {
                // Non-terminal retries stop once the attempt is replaced or the user asked to stop
                // this call.
                terminalAttempt ||
                    (isCurrent(current) && !CallIdToken.matches(stopRequestedCallId, current.callId))
            },
            { delayMillis -> Thread.sleep(delayMillis) },
            { given ->
                val remainingIteration = (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0)
                host.send(current.scope, given, remainingIteration)
            },
        )
    }

    /**
     * CallTerminalPolicy decides whether the shown outcome may be hidden.
     */
    private fun dismissTerminal(expectedCallId: String?) {
        if (CallTerminalPolicy.canDismiss(publishedUiState, expectedCallId, attempt != null)) {
            publish(CallPhase.HIDDEN, "")
        }
    }

    /**
     * Hashes type, revision and body but not the sequence number, so the same content resent under
     * a new sequence is treated as a repeat.
     */
    private fun remoteFingerprint(signal: CallSignal): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(signal.type.wireCode.toByte())
        digest.update(ByteBuffer.allocate(4).putInt(signal.revision).array())
        digest.update(signal.body)
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Silences the tone and cancels the timer. It bumps the focus generation so late focus
     * callbacks do nothing. Media and platform resources are then released one by one, and each
     * failure is ignored so the rest still run.
     */
    private fun endCurrent(
        status: String,
        packetType: CallPacketType?,
        keepJournal: Boolean = false,
        remoteBusy: Boolean = false,
    ) {
        val current = attempt ?: return
        Log.e(
            "SOLSALIX_CALL",
            "end reason=$status stage=${current.stage} peer=${current.peerName} packet=$packetType",
        )
        platform.setProgressTone(CallIdToken.format(current.callId), null)
        current.timeout?.cancel(false)
        current.audioFocusGranted = false
        current.audioFocusGeneration += 1
        current.stage = CallPhase.ENDING
        runCatching { current.media?.setAudioEnabled(false) }
        runCatching { platform.abandonAudioFocus(current.callId) }
        runCatching { current.media?.close() }
        current.media = null
        runCatching { platform.releaseCall(current.callId) }
        runCatching { platform.stopCallForeground(current.callId) }
        runCatching { host.clearAttempt(current.scope, current.callId) }
        recordCallLine(current, status, packetType)
        // The listed ordinary endings are observed as ENDED; every other status, such as busy or
        // no_answer, is observed as FAILED.
        observe(
            current,
            if (status in setOf(
                    "ended",
                    "remote_ended",
                    "cancelled",
                    "declined",
                    "superseded",
                    "scope_destroyed",
                )
            ) CallObservation.ENDED else CallObservation.FAILED,
            status,
        )
        val callId = current.callId
        // attempt is cleared before the terminal packet goes out, so send treats the call as ended
        // and queued callbacks see it as stale.
        attempt = null
        try {
            // keepJournal suppresses the packet; its reason code is derived from status.
            packetType?.takeUnless { keepJournal }?.let {
                send(current, it, codec.encodeReason(reasonCode(status)), current.negotiationRevision)
            }
            // When no packet is sent, the call's journal entries are removed unless a terminal is
            // stored.
            if (!keepJournal && packetType == null &&
                !journal.hasTerminal(current.scopeReference, current.callId)
            ) {
                journal.removeCall(current.scopeReference, current.callId)
            }
        } finally {
            if (CallIdToken.matches(stopRequestedCallId, callId)) stopRequestedCallId = null
            // The id is passed explicitly because attempt is already null. Keeping the same id
            // stops publish from silencing the busy tone started just after; a later publish with
            // another or no id stops that tone.
            publish(CallPhase.FAILED, current.peerName, status, callId)
            if (remoteBusy) platform.setProgressTone(CallIdToken.format(callId), CallProgressTone.BUSY)
            // After 4 s the outcome is hidden, if CallTerminalPolicy still allows it for this
            // call.
            executor.schedule(
                { dismissTerminal(CallIdToken.format(callId)) },
                FAILURE_DISPLAY_MILLIS,
                TimeUnit.MILLISECONDS,
            )
        }
    }

    /**
     * No entry is made for superseded, scope-lost or process-lost calls, nor for outgoing calls
     * whose OFFER never went out. Example: an incoming call the user declined gets 2, and one the
     * caller cancelled before any answer falls through to 1.
     */
    private fun recordCallLine(current: Attempt, status: String, packetType: CallPacketType?) {
        if (status in setOf("superseded", "scope_destroyed", "process_lost")) return
        if (current.initiatedLocally && !current.reachedPeer) return

        val endedAt = System.currentTimeMillis()
        val outcome = when {
            current.talkFromMillis > 0 -> 0
            status == "busy" -> if (current.initiatedLocally) 2 else 1
            status == "declined" &&
                (current.initiatedLocally || packetType == CallPacketType.DECLINE) -> 2
            current.initiatedLocally ||
                current.answeredByHuman -> 3
            else -> 1
        }
        runCatching {
            host.recordCallLine(
                current.scope,
                current.callId,
                current.initiatedLocally,
                outcome,
                current.startedAtMillis,
                current.talkFromMillis,
                if (current.talkFromMillis > 0) endedAt else 0L,
            )
        }
    }

    /**
     * Does nothing for a stale attempt; otherwise ends the call with the packet CallTerminalPolicy
     * picks for this direction and stage.
     */
    private fun fail(current: Attempt, reason: String) {
        Log.e("SOLSALIX_CALL", "fail reason=$reason stage=${current.stage} peer=${current.peerName}")
        if (isCurrent(current)) endCurrent(
            reason,
            CallTerminalPolicy.localEndPacket(current.initiatedLocally, current.stage),
        )
    }

    /**
     * Only in ACTIVE. The new value is the opposite of the published mute, and nothing changes if
     * the media session refuses it.
     */
    private fun toggleMute() {
        val current = attempt?.takeIf { it.stage == CallPhase.ACTIVE } ?: return
        val nextMuted = !publishedUiState.muted
        // Unmuting is not possible while the system holds the microphone muted.
        if (!nextMuted && (current.systemMuted || platform.isMicrophoneMuted())) {
            if (!publishedUiState.systemMuted) {
                val system = publishedUiState.copy(systemMuted = true)
                publishedUiState = system
                mainHandler.post { uiState = system }
            }
            return
        }
        val media = current.media
        if (media?.setMuted(nextMuted) != true) return
        current.muted = nextMuted
        publishedUiState = publishedUiState.copy(muted = nextMuted)
        val next = publishedUiState
        mainHandler.post { uiState = next }
    }

    /**
     * Calls back at once if permission is held. Otherwise the answer comes back on the executor
     * and is dropped if the attempt changed meanwhile.
     */
    private fun ensureMicrophonePermission(current: Attempt, result: (Boolean) -> Unit) {
        if (platform.hasMicrophonePermission()) return result(true)
        platform.requestMicrophonePermission { granted ->
            execute { if (isCurrent(current)) result(granted) }
        }
    }

    /**
     * Replaces any earlier timer, and delays under 1 ms become 1 so an exhausted budget fires at
     * once. The deadline is kept for send's CONNECTING budget. Once audio has started or a human
     * has answered, the timeout hangs up; before that, CallTerminalPolicy chooses the packet.
     */
    private fun scheduleTimeout(current: Attempt, delayMillis: Long, reason: String) {
        current.timeout?.cancel(false)
        current.timeoutDeadlineElapsed = SystemClock.elapsedRealtime() + delayMillis.coerceAtLeast(1)
        current.timeout = executor.schedule({
            if (isCurrent(current)) endCurrent(
                reason,
                if (current.audioActivated || current.answeredByHuman) {
                    CallPacketType.HANGUP
                } else {
                    CallTerminalPolicy.localEndPacket(current.initiatedLocally, current.stage)
                },
            )
        }, delayMillis.coerceAtLeast(1), TimeUnit.MILLISECONDS)
    }

    /**
     * While inviteDeadlineElapsed is 0, the stored budget comes back unchanged. After that the
     * value counts down on the monotonic clock and never goes below 0.
     */
    private fun remainingInvite(current: Attempt): Long {
        return if (current.inviteDeadlineElapsed == 0L) {
            current.remainingInviteMillis
        } else {
            (current.inviteDeadlineElapsed - SystemClock.elapsedRealtime()).coerceAtLeast(0)
        }
    }

    /**
     * Both generation and id must match, so work captured for an earlier attempt is ignored even
     * if a later one reuses the call id.
     */
    private fun isCurrent(current: Attempt): Boolean {
        return attempt?.generation == current.generation &&
            attempt?.callId?.contentEquals(current.callId) == true
    }

    /**
     * Builds a fresh state from the current attempt; after teardown attempt is null, so routes are
     * empty. When the published call id changes, the previous call's progress tone is silenced.
     */
    private fun publish(
        phase: CallPhase,
        peerName: String,
        message: String = "",
        callId: ByteArray? = attempt?.callId,
    ) {
        val routing = attempt?.let { platform as? CallAudioRoutingPort }
        val routes = attempt?.let { routing?.audioRoutes(it.callId) } ?: emptyList()
        val token = callId?.let(CallIdToken::format)
        val systemMuted = attempt?.let { it.systemMuted || platform.isMicrophoneMuted() } ?: false
        val next = CallUiState(
            phase = phase,
            peerName = peerName,
            callId = token,
            muted = attempt?.muted == true || attempt?.systemMuted == true || platform.isMicrophoneMuted(),
            systemMuted = systemMuted,
            message = message,
            speakerActive = routes.any { it.selected && it.speaker },
            audioRoutes = routes,
        )
        if (!publishedUiState.callId.equals(next.callId)) {
            publishedUiState.callId?.let { platform.setProgressTone(it, null) }
        }
        publishedUiState = next
        mainHandler.post { uiState = next }
    }

    /**
     * Maps statuses to wire reason codes; any unlisted status maps to 1. busy matches REASON_BUSY.
     */
    private fun reasonCode(reason: String): Int = when (reason) {
        "busy" -> 3
        "declined" -> 2
        "permission_denied" -> 6
        "incompatible" -> 5
        "expired", "no_answer" -> 4
        "telecom_denied" -> 7
        "scope_destroyed" -> 9
        "media_failed" -> 8
        else -> 1
    }

    /**
     * The callee needs an explicit answer, while the caller counts as confirmed once the peer's
     * answer is applied.
     */
    private fun answeredByHumanOrLocallyConfirmed(current: Attempt): Boolean {
        return current.answeredByHuman ||
            (current.initiatedLocally && current.negotiation.remoteDescriptionApplied)
    }
}

/**
 * Lower-case two-digit hex per byte, so 0x0A, 0xFF become 0aff. These strings key offer retries
 * and journal grouping.
 */
@OptIn(ExperimentalUnsignedTypes::class)
private fun ByteArray.toHexKey(): String = asUByteArray().joinToString("") { it.toString(16).padStart(2, '0') }
