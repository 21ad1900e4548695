// Stand-in for androidx.core's ContextCompat (AAR, not served here): handed to android.content.Context (minSdk 26).
package androidx.core.content

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Process

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())

    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent): ComponentName? = context.startForegroundService(intent)
}
