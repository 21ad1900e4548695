package com.solsalix

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.WakeAlarmException
import uniffi.solsalix_ffi.WakeAlarmPort

/**
 * The core's connection deadline came: while the app is in the background the core polls the
 * relay once (new messages then reach the message service) and sets the next deadline.
 */
class SolsalixWakeDeadlineReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        val generation = intent.getLongExtra(EXTRA_GENERATION, -1L).takeIf { it >= 0 } ?: return
        val bridge = (context.applicationContext as SolsalixApplication).bridge
        // The poll talks to the network, so it runs off the main thread while the broadcast is held.
        val pending = goAsync()
        Thread {
            try {
                runCatching { bridge.connectionDeadlineReached(generation.toULong()) }
            } finally {
                pending.finish()
            }
        }.start()
    }

    companion object {
        const val ACTION = "com.solsalix.CONNECTION_DEADLINE"
        const val EXTRA_GENERATION = "generation"
    }
}

/**
 * The core's [WakeAlarmPort]: each deadline is one AlarmManager alarm (request code 0, the action
 * [SolsalixWakeDeadlineReceiver.ACTION], as the clean-up cancels it), and a partial wake lock is
 * held while the core polls for it. It also tells the core when the app leaves the foreground
 * (the core then arms the deadline) and when it comes back.
 */
class SolsalixWakeAlarm(private val app: Application) : WakeAlarmPort, Application.ActivityLifecycleCallbacks {
    private var lock: PowerManager.WakeLock? = null
    private var started = 0
    private lateinit var bridge: SolsalixBridge

    /** Hands this port to the core and follows the app's activities. */
    fun install(bridge: SolsalixBridge) {
        this.bridge = bridge
        bridge.setWakeAlarmPort(this)
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun schedule(generation: ULong, deadlineElapsedMillis: ULong) {
        val alarms = app.getSystemService(AlarmManager::class.java) ?: throw WakeAlarmException.Unavailable()
        val intent = Intent(app, SolsalixWakeDeadlineReceiver::class.java)
            .setAction(SolsalixWakeDeadlineReceiver.ACTION)
            .putExtra(SolsalixWakeDeadlineReceiver.EXTRA_GENERATION, generation.toLong())
        val pi = PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Inexact but allowed in Doze: the deadline is a poll, not a clock.
        alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, deadlineElapsedMillis.toLong(), pi)
    }

    @Synchronized
    override fun processing(generation: ULong, active: Boolean) {
        if (active) {
            if (lock == null) {
                lock = app.getSystemService(PowerManager::class.java)
                    ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "solsalix:connection")
                    ?.apply { acquire(LOCK_MS) }
            }
        } else {
            lock?.takeIf { it.isHeld }?.release()
            lock = null
        }
    }

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0) Thread { runCatching { bridge.connectionResume() } }.start()
    }

    override fun onActivityStopped(activity: Activity) {
        // A stop for a configuration change is followed by a start at once: no background then.
        if (--started == 0 && !activity.isChangingConfigurations) Thread { runCatching { bridge.connectionSuspend() } }.start()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    private companion object {
        const val LOCK_MS = 60_000L
    }
}
