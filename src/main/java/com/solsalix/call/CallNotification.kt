/*
 * Builds and posts the call notifications and reports which Android settings block showing them.
 * ensureChannel, run before each builder and by presentationSetting, lazily creates two channels:
 * a high-importance ringing one for incoming calls and a low-importance silent one for running
 * calls. Incoming and ongoing notifications are posted under one fixed id, so the ongoing one
 * replaces the incoming prompt. Decline and end target CallForegroundService, while accept and
 * open launch the activity through CallIntent.
 */
package com.solsalix.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

/**
 * Call notifications: the notification channels, the incoming `CallStyle`
 * prompt and the ongoing-call notification.
 */
object CallNotification {
    /** High-importance ringing channel for incoming calls. */
    const val CHANNEL_ID = "solsalix_voice_calls"
    /** Separate quiet channel for an already running call. */
    const val ONGOING_CHANNEL_ID = "solsalix_voice_calls_ongoing"
    private const val NOTIFICATION_ID = 3

    /**
     * Creates only missing channels and leaves existing ones alone, since an existing channel
     * keeps the sound and importance the user set. The ongoing channel is checked first, so the
     * early return for an existing ringing channel cannot skip it.
     */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(ONGOING_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    ONGOING_CHANNEL_ID,
                    CallStrings.t(context, "call.channel_name"),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    // No sound, vibration or badge, so re-posting the running-call notification
                    // stays quiet.
                    setSound(null, null)
                    enableVibration(false)
                    setShowBadge(false)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                },
            )
        }
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                CallStrings.t(context, "call.channel_name"),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = CallStrings.t(context, "call.channel_description")
                // Public on the lock screen so the incoming call shows there.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // The ringtone belongs to the channel, so every notification posted to it rings
                // with the ringtone usage.
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            },
        )
    }

    /**
     * `firstPost` plays the alert; later re-posts alert only once. The
     * incoming and ongoing notifications share one id, so one replaces
     * the other.
     */
    fun incomingNotification(
        context: Context,
        callId: String,
        peerName: String,
        firstPost: Boolean = true,
    ): Notification {
        ensureChannel(context)
        // A blank peer name falls back to the incoming title, so title and text then read the
        // same.
        val name = peerName.ifBlank { CallStrings.t(context, "call.incoming_title") }
        val caller = Person.Builder().setName(name).setImportant(true).build()
        // Request codes 1 to 4 keep decline, accept, end and open apart; open uses 4 in both
        // builders.
        val decline = serviceAction(context, callId, CallIntent.ACTION_REJECT, 1)
        val accept = activityAction(context, CallIntent.answerActivity(context, callId), 2)
        // One open intent serves as tap action and full-screen intent, so the full-screen launch
        // opens the call screen in show mode without answering.
        val open = activityAction(context, CallIntent.showActivity(context, callId), 4)
        // With firstPost true the post alerts on the ringing channel; passing false makes a
        // re-post of an already shown notification silent.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(CallStrings.t(context, "call.incoming_title"))
            .setContentText(name)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(caller, decline, accept)
                    .setIsVideo(false),
            )
            .setOnlyAlertOnce(!firstPost)
            .build()
    }

    /**
     * Returns true only if notify succeeds and canPresentIncoming holds. Any throwable from
     * building or posting yields false.
     */
    fun showIncoming(context: Context, callId: String, peerName: String): Boolean {
        return try {
            NotificationManagerCompat.from(context).notify(
                NOTIFICATION_ID,
                incomingNotification(context, callId, peerName),
            )
            // notify runs even when notifications are off, so this check decides the result
            // afterwards.
            canPresentIncoming(context)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Whether the incoming notification can currently be shown. Denied app
     * notifications block delivery; an `NONE` channel collapses it.
     */
    fun canPresentIncoming(context: Context): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        val channel =
            context.getSystemService(NotificationManager::class.java)
                ?.getNotificationChannel(CHANNEL_ID)
        // A missing channel counts as presentable here, whereas presentationSetting treats it as
        // NONE and reports CHANNEL.
        return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    /** A required Android setting that the user can repair from settings. */
    enum class PresentationSetting { CHANNEL, FULL_SCREEN }

    /**
     * The setting blocking full incoming-call presentation: the call channel
     * below high importance, or full-screen intents denied; null if none.
     */
    fun presentationSetting(context: Context): PresentationSetting? {
        ensureChannel(context)
        val manager = context.getSystemService(NotificationManager::class.java) ?: return null
        val channel = manager.getNotificationChannel(CHANNEL_ID)
        // Example: a channel the user lowered to DEFAULT is below HIGH, so CHANNEL is returned and
        // the full-screen check is skipped.
        if ((channel?.importance ?: NotificationManager.IMPORTANCE_NONE) <
            NotificationManager.IMPORTANCE_HIGH) return PresentationSetting.CHANNEL
        // canUseFullScreenIntent exists only from API 34; on older versions null is returned
        // without checking.
        return if (Build.VERSION.SDK_INT >= 34 && !manager.canUseFullScreenIntent())
            PresentationSetting.FULL_SCREEN else null
    }

    /**
     * Maps each blocking setting to the system screen that changes it: the ringing channel's page,
     * or the app's full-screen intent page addressed by a package URI.
     */
    fun presentationSettingsIntent(
        context: Context,
        setting: PresentationSetting,
    ): Intent =
        when (setting) {
            PresentationSetting.CHANNEL ->
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID)
            PresentationSetting.FULL_SCREEN ->
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                    .setData(Uri.parse("package:${context.packageName}"))
        }

    /**
     * Quiet notification for a running call, posted on the ongoing channel.
     */
    fun ongoingNotification(context: Context, callId: String, peerName: String): Notification {
        ensureChannel(context)
        // A blank peer name falls back to the generic conversation label, which becomes the title.
        val name = peerName.ifBlank { CallStrings.t(context, "call.conversation") }
        val caller = Person.Builder().setName(name).setImportant(true).build()
        // Only an end action is offered; tapping the body reuses the open intent with request code
        // 4.
        val end = serviceAction(context, callId, CallIntent.ACTION_END, 3)
        val open = activityAction(context, CallIntent.showActivity(context, callId), 4)
        return NotificationCompat.Builder(context, ONGOING_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(name)
            .setContentText(CallStrings.t(context, "call.ongoing"))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .setStyle(
                NotificationCompat.CallStyle.forOngoingCall(caller, end)
                    .setIsVideo(false),
            )
            .build()
    }

    /**
     * Returns false only if building or posting throws; unlike showIncoming, it does not check
     * whether notifications are enabled.
     */
    fun showOngoing(context: Context, callId: String, peerName: String): Boolean =
        try {
            NotificationManagerCompat.from(context).notify(
                NOTIFICATION_ID,
                ongoingNotification(context, callId, peerName),
            )
            true
        } catch (_: Throwable) {
            false
        }

    /**
     * Immutable, so holders cannot alter the intent. Because the intent data carries the call id
     * and flow, each call and flow gets its own PendingIntent.
     */
    private fun activityAction(context: Context, intent: Intent, requestCode: Int): PendingIntent =
        PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * The data URI embeds call id and action, so decline, end and different calls do not collapse
     * into one PendingIntent.
     */
    private fun serviceAction(
        context: Context,
        callId: String,
        action: String,
        requestCode: Int,
    ): PendingIntent =
        PendingIntent.getService(
            context,
            requestCode,
            Intent(context, CallForegroundService::class.java)
                .setAction(action)
                .setData(Uri.fromParts("solsalix-call", "$callId/$action", null))
                .putExtra(CallIntent.ACTION_CALL_ID, callId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
