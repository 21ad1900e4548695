package com.solsalix.call

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * Asks the activity in front for the microphone. The system's permission dialog pauses that
 * activity; when it is resumed again the answer is known, and every waiting request gets it.
 * With no activity in front the answer is no.
 */
internal class CallMicrophoneRequest(private val app: Application) {
    @Volatile private var resumed: Activity? = null
    private val waiting = mutableListOf<(Boolean) -> Unit>()

    init {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                resumed = activity
                val answered = synchronized(waiting) { waiting.toList().also { waiting.clear() } }
                if (answered.isNotEmpty()) answered.forEach { it(granted()) }
            }
            override fun onActivityPaused(activity: Activity) { if (resumed === activity) resumed = null }
            override fun onActivityDestroyed(activity: Activity) { if (resumed === activity) resumed = null }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        })
    }

    private fun granted() =
        app.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    fun request(result: (Boolean) -> Unit) {
        if (granted()) return result(true)
        val activity = resumed ?: return result(false)
        synchronized(waiting) { waiting += result }
        activity.runOnUiThread { activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_CODE) }
    }

    private companion object {
        const val REQUEST_CODE = 0x5a1
    }
}
