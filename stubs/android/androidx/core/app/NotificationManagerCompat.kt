// Stand-in for androidx.core's NotificationManagerCompat (AAR, not served here): handed to android.app.NotificationManager.
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

class NotificationManagerCompat private constructor(context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun areNotificationsEnabled(): Boolean = manager.areNotificationsEnabled()

    fun notify(id: Int, notification: Notification) = manager.notify(id, notification)

    fun cancel(id: Int) = manager.cancel(id)

    companion object {
        @JvmStatic
        fun from(context: Context) = NotificationManagerCompat(context)
    }
}
