// Stand-in for androidx.core's NotificationCompat (AAR, not served here): the Builder members and CallStyle the app calls, handed to android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

class NotificationCompat private constructor() {

    companion object {
        const val CATEGORY_CALL = Notification.CATEGORY_CALL
        const val CATEGORY_MISSED_CALL = "missed_call"
        const val PRIORITY_MAX = 2
        const val VISIBILITY_PUBLIC = 1
    }

    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setCategory(category: String?) = apply { builder.setCategory(category) }
        @Suppress("DEPRECATION")
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setFullScreenIntent(intent: PendingIntent?, highPriority: Boolean) =
            apply { builder.setFullScreenIntent(intent, highPriority) }
        fun setStyle(style: Style?) = apply { builder.setStyle(style?.toPlatform()) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
        /**
         * This passes straight to Notification.Builder.setSilent, which exists from API 31;
         * androidx's Builder also handles older releases.
         */
        fun setSilent(silent: Boolean) = apply { builder.setSilent(silent) }
        fun build(): Notification = builder.build()
    }

    abstract class Style {
        internal abstract fun toPlatform(): Notification.Style
    }

    class CallStyle private constructor(
        private val person: Person,
        private val hangUp: PendingIntent,
        private val answer: PendingIntent?,
    ) : Style() {
        private var isVideo = false

        fun setIsVideo(isVideo: Boolean) = apply { this.isVideo = isVideo }

        override fun toPlatform(): Notification.Style {
            val caller = person.toAndroidPerson()
            // Notification.CallStyle exists from API 31; androidx's CallStyle also gives a call
            // notification on older releases, which this one, built on the platform class alone,
            // does not.
            val style = if (answer != null) Notification.CallStyle.forIncomingCall(caller, hangUp, answer)
            else Notification.CallStyle.forOngoingCall(caller, hangUp)
            return style.setIsVideo(isVideo)
        }

        companion object {
            @JvmStatic
            fun forIncomingCall(person: Person, declineIntent: PendingIntent, answerIntent: PendingIntent) =
                CallStyle(person, declineIntent, answerIntent)

            @JvmStatic
            fun forOngoingCall(person: Person, hangUpIntent: PendingIntent) = CallStyle(person, hangUpIntent, null)
        }
    }
}
