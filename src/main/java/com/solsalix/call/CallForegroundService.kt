/*
 * Keeps one call attempt in the foreground and picks which notification it shows: the incoming
 * card, a quiet placeholder, or the ongoing notification. Companion functions either send start
 * intents or call straight into the running instance, which onCreate stores in a volatile static
 * field. The service is bound to one attempt through currentToken. Its synchronized methods
 * compare tokens, so requests for any other attempt are ignored. postedIncoming prevents the same
 * incoming card from being posted twice. Stopping clears the token and removes the foreground
 * notification, and onDestroy reports a token that is still live to the owner as a platform
 * failure.
 */
package com.solsalix.call

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.solsalix.SolsalixApplication
import uniffi.solsalix_ffi.BridgeCallObservation

/** Foreground service that keeps a call alive, with the microphone type only when requested. */
class CallForegroundService : Service() {
    /**
     * The attempt this service currently serves; null means idle. The stop path and the return
     * codes of onStartCommand both depend on it.
     */
    private var currentToken: String? = null
    /**
     * Token whose incoming card is already posted. postIncomingCard compares against it so it
     * neither reposts the card nor notifies the owner a second time.
     */
    private var postedIncoming: String? = null
    /**
     * Kept from the last accepted start so that silence() can promote the ongoing notification
     * with the same foreground type.
     */
    private var withMicrophone = false

    override fun onCreate() {
        super.onCreate()
        // Lets companion calls such as showIncoming and stopIncomingAlert reach this running
        // service directly.
        instance = this
    }

    override fun onBind(intent: Intent?): IBinder? = null

    @Synchronized
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra becomes an empty token, which CallIdToken.isValid rejects below.
        val token = intent?.getStringExtra("com.solsalix.call.ID").orEmpty()
        val owner = (application as SolsalixApplication).callOwner
        // The END, REJECT and STOP actions are handled before the ownership check.
        when (intent?.action) {
            "com.solsalix.call.END", "com.solsalix.call.REJECT" -> {
                val action = if (intent?.action == "com.solsalix.call.REJECT") {
                    CallOwnerAction.DECLINE_INCOMING
                } else {
                    CallOwnerAction.END_CURRENT
                }
                // The action is routed whatever token is current; stopForToken then ends the
                // service only if the token matches the one it serves.
                CallTelecomRuntime.routeAction(this, token, action)
                stopForToken(token)
                if (currentToken == null) {
                    stopSelf(startId)
                }
                // While another attempt still holds the service, it stays sticky instead of
                // stopping.
                return if (currentToken == null) START_NOT_STICKY else START_STICKY
            }
            ACTION_STOP -> {
                stopForToken(token)
                return if (currentToken == null) START_NOT_STICKY else START_STICKY
            }
        }
        // Serve only an attempt the owner itself vouched for.
        if (!CallIdToken.isValid(token) || owner?.ownsSystemAttempt(token) != true) {
            // A rejected start stops the service only when it is idle, so an attempt already being
            // served keeps its foreground.
            if (currentToken == null) {
                stopSelf(startId)
            }
            return if (currentToken == null) START_NOT_STICKY else START_STICKY
        }
        // From here on the service serves this attempt.
        currentToken = token
        // If the extra is absent, the microphone type is left off.
        withMicrophone = intent?.getBooleanExtra(EXTRA_WITH_MICROPHONE, false) ?: false
        try {
            // start() passes a null peer name, so getStringExtra returns null and the name is
            // looked up from the telecom runtime by token.
            val peer = intent?.getStringExtra("com.solsalix.call.PEER_NAME") ?: CallTelecomRuntime.peerName(token)
            // A still-ringing incoming attempt gets the incoming card; any other
            // phase gets the ongoing notification.
            if (owner.livePhase() == CallPhase.INCOMING && !CallTelecomRuntime.incomingAlertIsStopped(token)) {
                // Until the incoming UI is requested, a silent placeholder is posted under its own
                // id without the microphone type.
                if (CallTelecomRuntime.incomingUiIsRequested(token)) {
                    postIncomingCard(token, peer, owner)
                } else {
                    // Quiet placeholder until the incoming UI is requested.
                    promoteForeground(placeholder(), microphone = false, id = PREPARING_NOTIFICATION_ID)
                }
            } else {
                // Leaving the incoming phase resets the card marker, so a later incoming card
                // would be posted again.
                postedIncoming = null
                promoteForeground(
                    CallNotification.ongoingNotification(this, token, peer),
                    withMicrophone,
                )
            }
            // Recorded on every successful promotion path, the placeholder included.
            observe(token, BridgeCallObservation.FGS_STARTED)
        } catch (_: RuntimeException) {
            // Any RuntimeException while posting resets all state, drops the foreground, stops
            // this start and tells the owner.
            observe(token, BridgeCallObservation.PLATFORM_FAILED, "telecom_denied")
            currentToken = null
            postedIncoming = null
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
            owner.onPlatformFailure(token, "telecom_denied")
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    @Synchronized
    private fun presentIncoming(token: String, peer: String): Boolean {
        val owner = (application as SolsalixApplication).callOwner
        // Another attempt's card must not be replaced.
        if (currentToken != null && currentToken != token) return false
        // The card is posted only for an attempt the owner holds that is still in the incoming
        // phase.
        if (owner == null || !owner.ownsSystemAttempt(token) ||
            owner.livePhase() != CallPhase.INCOMING
        ) return false
        // Binds the service to this attempt before posting, so the token checks in later calls see
        // it.
        currentToken = token
        return try {
            postIncomingCard(token, peer, owner)
            // The result is whether incoming can be fully presented, not only whether the card was
            // posted.
            CallNotification.canPresentIncoming(this)
        } catch (_: RuntimeException) {
            observe(token, BridgeCallObservation.PLATFORM_FAILED, "telecom_denied")
            owner.onPlatformFailure(token, "telecom_denied")
            false
        }
    }

    private fun postIncomingCard(token: String, peer: String, owner: AndroidCallOwner?) {
        // On a repeat request for the same attempt the card is not rebuilt and the owner is not
        // notified again.
        val alreadyPosted = postedIncoming == token
        if (!alreadyPosted) {
            val notification = CallNotification.incomingNotification(this, token, peer, true)
            // Without the full-screen intent grant, wake the screen once, but only
            // when notifications are enabled, the incoming channel is high
            // importance and no interruption filter is active.
            try {
                // canUseFullScreenIntent exists only from API 34, which the SDK check below
                // guards.
                val notificationManager = getSystemService(android.app.NotificationManager::class.java)
                if (android.os.Build.VERSION.SDK_INT >= 34 &&
                    notificationManager != null &&
                    !notificationManager.canUseFullScreenIntent() &&
                    NotificationManagerCompat.from(this).areNotificationsEnabled()
                ) {
                    // A missing channel counts as IMPORTANCE_NONE, so no screen wake happens.
                    val importance = notificationManager.getNotificationChannel("solsalix_voice_calls")
                        ?.importance ?: NotificationManager.IMPORTANCE_NONE
                    if (importance >= NotificationManager.IMPORTANCE_HIGH &&
                        notificationManager.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL &&
                        owner != null
                    ) {
                        IncomingCallScreenWake.once(this, owner, token)
                    }
                }
            } catch (e: RuntimeException) {
                // A failed check is only logged; the card is still posted below.
                Log.w("SolsalixCall", "Cannot check incoming screen wake conditions", e)
            }
            promoteForeground(
                notification,
                microphone = false,
            )
            // Set only after promotion succeeds, so a failed attempt is retried on the next call.
            postedIncoming = token
        }
        // Marked as shown on every call, repeats included.
        CallTelecomRuntime.markIncomingUiShown(token)
        if (!alreadyPosted) {
            owner?.onIncomingPresented(
                token,
                CallNotification.canPresentIncoming(this),
            )
        }
    }

    /** Notification without identifying content. */
    private fun placeholder() = androidx.core.app.NotificationCompat.Builder(
        this,
        "solsalix_voice_calls_ongoing",
    )
        .setSmallIcon(android.R.drawable.stat_sys_phone_call)
        .setContentTitle(CallStrings.t(this, "notifications.obfuscated_title"))
        .setContentText(CallStrings.t(this, "call.placeholder"))
        .setCategory(androidx.core.app.NotificationCompat.CATEGORY_CALL)
        .setOngoing(true)
        .setSilent(true)
        .build()

    @Synchronized
    private fun silence(token: String): Boolean {
        // Another attempt's notification is left as it is.
        if (currentToken != null && currentToken != token) return false
        currentToken = token
        return try {
            // Removes the incoming card, which uses the same id, before the ongoing notification
            // takes its place with the saved microphone flag.
            stopForeground(STOP_FOREGROUND_REMOVE)
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
            postedIncoming = null
            promoteForeground(
                CallNotification.ongoingNotification(
                    this,
                    token,
                    CallTelecomRuntime.peerName(token),
                ),
                withMicrophone,
            )
            true
        } catch (_: RuntimeException) {
            observe(token, BridgeCallObservation.PLATFORM_FAILED, "telecom_denied")
            currentToken = null
            // stopSelf() without a startId stops the service whatever starts are still pending.
            stopSelf()
            false
        }
    }

    private fun promoteForeground(
        notification: Notification,
        microphone: Boolean,
        id: Int = NOTIFICATION_ID,
    ) {
        // The channel must exist before a notification can be posted on it.
        CallNotification.ensureChannel(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Example: with microphone true on API 29 or later, the type is PHONE_CALL or
            // MICROPHONE; otherwise it is PHONE_CALL alone.
            val type = if (microphone) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            } else {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            }
            startForeground(id, notification, type)
        } else {
            startForeground(id, notification)
        }
        // Example: the placeholder posted under id 5 stays until an ongoing or incoming
        // notification is promoted under id 3, which cancels it.
        if (id == NOTIFICATION_ID) {
            // Hand the foreground role over to the real surface; the quiet
            // placeholder must not linger as a second, redacted notification.
            NotificationManagerCompat.from(this)
                .cancel(PREPARING_NOTIFICATION_ID)
        }
    }

    @Synchronized
    private fun stopForToken(token: String) {
        // Stop requests for any other attempt are ignored.
        if (currentToken != token) {
            return
        }
        currentToken = null
        postedIncoming = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        observe(token, BridgeCallObservation.FGS_STOPPED)
    }

    override fun onDestroy() {
        // The state is copied and cleared under the lock, while observe and the owner callback run
        // outside it.
        var orphanedToken: String?
        synchronized(this) {
            orphanedToken = currentToken
            currentToken = null
            postedIncoming = null
            // Clears the static reference only if it still points to this instance.
            if (instance === this) instance = null
        }
        val token = orphanedToken
        if (token != null) {
            // An attempt still bound when the service is destroyed is reported as stopped and then
            // as a platform failure.
            observe(token, BridgeCallObservation.FGS_STOPPED)
            // The owner must learn the service died while its attempt was live.
            (application as SolsalixApplication).callOwner?.onPlatformFailure(token, "telecom_denied")
        }
        super.onDestroy()
    }

    private fun observe(token: String, event: BridgeCallObservation, reason: String = "") {
        (application as SolsalixApplication).recordCallPlatformObservation(token, event, reason)
    }

    companion object {
        const val ACTION_START = "com.solsalix.call.FGS_START"
        const val ACTION_START_INCOMING = "com.solsalix.call.FGS_START_INCOMING"
        const val ACTION_STOP = "com.solsalix.call.FGS_STOP"
        /**
         * The incoming card and the ongoing notification share this id, so posting one replaces
         * the other.
         */
        const val NOTIFICATION_ID = 3
        /**
         * The placeholder uses its own id so it can be cancelled on its own.
         */
        private const val PREPARING_NOTIFICATION_ID = 5

        private const val EXTRA_WITH_MICROPHONE = "com.solsalix.call.WITH_MICROPHONE"

        /** Starts the service for a ringing incoming attempt. */
        fun startIncoming(
            context: Context,
            callId: ByteArray,
            peerName: String,
        ): Boolean = requestStart(context, CallIdToken.format(callId), ACTION_START_INCOMING, false, peerName)

        /** Starts the in-call service, with the microphone type when requested. */
        fun start(context: Context, withMicrophone: Boolean, callId: ByteArray): Boolean {
            // format throws IllegalArgumentException unless the id has 16 bytes; this happens
            // outside the try in requestStart.
            val token = CallIdToken.format(callId)
            return requestStart(context, token, ACTION_START, withMicrophone, null)
        }

        private fun requestStart(
            context: Context,
            token: String,
            action: String,
            withMicrophone: Boolean,
            peerName: String?,
        ): Boolean {
            // A RuntimeException from the start request is recorded as a platform failure and
            // returns false.
            return try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, CallForegroundService::class.java)
                        .setAction(action)
                        .putExtra(EXTRA_WITH_MICROPHONE, withMicrophone)
                        .putExtra("com.solsalix.call.ID", token)
                        .putExtra("com.solsalix.call.PEER_NAME", peerName)
                )
                // True means only that the start request was accepted, not that a notification was
                // posted.
                true
            } catch (_: RuntimeException) {
                (context.applicationContext as? SolsalixApplication)
                    ?.recordCallPlatformObservation(
                        token,
                        BridgeCallObservation.PLATFORM_FAILED,
                        "telecom_denied",
                    )
                false
            }
        }

        /** Presents the incoming card through the running service; null when none is running. */
        fun showIncoming(context: Context, token: String, peerName: String): Boolean? =
            instance?.presentIncoming(token, peerName)

        /**
         * Silences the incoming alert of an owned attempt and switches the
         * running service to the ongoing notification.
         */
        fun stopIncomingAlert(context: Context, callId: ByteArray): Boolean {
            val token = CallIdToken.format(callId)
            val owner = (context.applicationContext as? SolsalixApplication)?.callOwner
            // Attempts the owner does not hold are refused without touching the alert.
            if (owner?.ownsSystemAttempt(token) != true) return false
            // The alert is stopped first, so a later onStartCommand sees it stopped and posts the
            // ongoing notification.
            CallTelecomRuntime.stopIncomingAlert(token)
            // With no running service, the card is cancelled directly; the result is false only if
            // the cancel throws.
            val service = instance ?: return runCatching {
                NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
                true
            }.getOrDefault(false)
            return service.silence(token)
        }

        fun stop(context: Context, callId: ByteArray) {
            // Does nothing if no service is running or if it serves another attempt.
            instance?.stopForToken(CallIdToken.format(callId))
        }

        /**
         * Volatile because the companion reads it from threads other than the main thread.
         */
        @Volatile private var instance: CallForegroundService? = null
    }
}
