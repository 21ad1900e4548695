/*
 * Adapts the call layer's platform and audio-routing ports to Android. Most operations pass the
 * raw call id to the application object, CallForegroundService or CallTelecomRuntime. The
 * route-picker dialog is tracked by the string token that CallIdToken.format produces, and that
 * dialog state is only touched in code posted to mainHandler or in dialog callbacks. Lifecycle
 * callbacks track the resumed activity so the picker has a window to appear over. On API 28 and
 * newer, CallTelecomRuntime owns audio focus; below that, this class holds the focus request
 * itself and switches the audio mode.
 */
package com.solsalix.call

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import com.solsalix.SolsalixApplication
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixSpacing
import com.solsalix.ui.theme.SolsalixTypo

class AndroidCallPlatform(private val app: SolsalixApplication) : CallPlatformPort, CallAudioRoutingPort {
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private val progressTones = AndroidCallProgressTones()
    private var focusRequest: AudioFocusRequest? = null
    private var focusChange: AudioManager.OnAudioFocusChangeListener? = null
    private var routeDialog: AlertDialog? = null
    private var routeDialogToken: String? = null
    /**
     * Volatile because the lifecycle callbacks write it on the main thread, while
     * showAudioRouteChoice reads it on whichever thread calls it.
     */
    @Volatile private var foregroundActivity: Activity? = null

    init {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { foregroundActivity = activity }
            // The identity check means a pause or destroy of some other activity leaves the
            // tracked one in place.
            override fun onActivityPaused(activity: Activity) { if (foregroundActivity === activity) foregroundActivity = null }
            override fun onActivityDestroyed(activity: Activity) { if (foregroundActivity === activity) foregroundActivity = null }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        })
    }

    override fun hasMicrophonePermission(): Boolean =
        ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    override fun requestMicrophonePermission(result: (Boolean) -> Unit) {
        // When permission is already granted, the callback runs at once and no request is made.
        if (hasMicrophonePermission()) result(true) else app.requestMicrophonePermission(result)
    }

    override fun isMicrophoneMuted(): Boolean = audio.isMicrophoneMute

    override fun startCallForeground(withMicrophone: Boolean, callId: ByteArray): Boolean =
        app.startCallForeground(withMicrophone, callId)
    override fun startIncomingCallForeground(callId: ByteArray, peerName: String): Boolean =
        app.startIncomingCallForeground(callId, peerName)
    override fun stopIncomingAlert(callId: ByteArray): Boolean =
        CallForegroundService.stopIncomingAlert(app, callId)
    override fun stopCallForeground(callId: ByteArray) {
        app.stopCallForeground(callId)
    }
    override fun placeOutgoingCall(callId: ByteArray, peerName: String): Boolean =
        CallTelecomRuntime.placeOutgoing(app, callId, peerName)
    override fun presentIncomingCall(callId: ByteArray, peerName: String): Boolean =
        CallTelecomRuntime.presentIncoming(app, callId, peerName)
    override fun updateCallConnected(callId: ByteArray): Boolean = CallTelecomRuntime.markActive(callId)
    override fun releaseCall(callId: ByteArray) {
        // The token is taken before posting, and only this call's picker is dismissed, so
        // releasing one call leaves another call's picker open.
        val token = CallIdToken.format(callId)
        mainHandler.post { if (routeDialogToken == token) dismissRouteDialog() }
        // The telecom release runs immediately and does not wait for the posted dismissal.
        CallTelecomRuntime.release(app, callId)
    }

    /**
     * The fields are cleared and the dismiss listener removed before dismissing, so the listener
     * set in showAudioRouteChoice does not run for this close. An IllegalArgumentException from
     * dismiss, which can come from a window that is no longer attached, is swallowed.
     */
    private fun dismissRouteDialog() {
        val dialog = routeDialog
        routeDialog = null
        routeDialogToken = null
        dialog?.setOnDismissListener(null)
        try { dialog?.dismiss() } catch (_: IllegalArgumentException) { }
    }

    override fun setProgressTone(callId: String, tone: CallProgressTone?) {
        progressTones.set(callId, tone)
    }

    override fun requestAudioRoute(callId: ByteArray, routeKey: String): Boolean =
        CallTelecomRuntime.requestAudioRoute(app, callId, routeKey)
    override fun audioRoutes(callId: ByteArray): List<CallAudioRoute> =
        CallTelecomRuntime.audioRoutes(callId)

    /**
     * Returns true once the dialog is scheduled, not shown. It returns false with no resumed
     * activity or fewer than two routes. The posted block can still bail out, so true does not
     * promise a visible dialog.
     */
    override fun showAudioRouteChoice(
        callId: ByteArray,
        onChoice: (String) -> Unit,
    ): Boolean {
        val token = CallIdToken.format(callId)
        val activity = foregroundActivity ?: return false
        val routes = CallTelecomRuntime.audioRoutes(callId)
        if (routes.size < 2) return false
        mainHandler.post {
            // These checks are repeated on the main thread because things may change before the
            // post runs: the activity may finish, the call owner may no longer own this attempt,
            // or the phase may have left ACTIVE.
            if (activity.isFinishing || activity.isDestroyed
                || app.callOwner?.ownsSystemAttempt(token) != true
                || app.callOwner?.uiState?.phase != CallPhase.ACTIVE) return@post
            // Only one picker exists at a time, so any earlier one, even for another call, is
            // closed first.
            dismissRouteDialog()
            routeDialogToken = token
            val density = activity.resources.displayMetrics.density
            // Converts theme Dp to pixels and truncates; for example, 16.dp at density 2.75 gives
            // 44 px.
            fun dp(value: Dp): Int = (value.value * density).toInt()
            val padding = dp(SolsalixSpacing.screenPadding)
            val gap = dp(SolsalixSpacing.listGap)
            val title = TextView(activity).apply {
                text = CallStrings.t(app, "call.audio_title")
                textSize = SolsalixTypo.heading.value
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(SolsalixColors.textPrimary.toArgb())
                setPadding(padding, padding, padding, gap)
            }
            val items = object : ArrayAdapter<String>(
                activity, android.R.layout.simple_list_item_1, routes.map { it.label },
            ) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                    (super.getView(position, convertView, parent) as TextView).apply {
                        textSize = SolsalixTypo.body.value
                        setTextColor(SolsalixColors.success.toArgb())
                        minimumHeight = dp(SolsalixSpacing.minTapTarget)
                        setPadding(padding, gap, padding, gap)
                    }
            }
            val alert = AlertDialog.Builder(activity)
                .setCustomTitle(title)
                .setAdapter(items) { _, index ->
                    val key = routes[index].key
                    onChoice(key)
                }
                .setNegativeButton(CallStrings.t(app, "common.cancel"), null)
                .setOnDismissListener { if (routeDialogToken == token) { routeDialog = null; routeDialogToken = null } }
                .show()
            // Stored after show(), since show() is what returns the dialog instance.
            routeDialog = alert
            alert.window?.apply {
                setBackgroundDrawable(GradientDrawable().apply {
                    setColor(SolsalixColors.background.toArgb())
                    cornerRadius = dp(SolsalixSpacing.inputPadding).toFloat()
                    setStroke(dp(SolsalixSpacing.borderWidth), SolsalixColors.border.toArgb())
                })
                decorView.setPadding(0, 0, 0, 0)
                // The width is the screen width minus 48dp, capped at 360dp. For example, 1080 px
                // at density 3 gives min(1080 - 144, 1080) = 936 px.
                setLayout(
                    minOf(activity.resources.displayMetrics.widthPixels - dp(48.dp), dp(360.dp)),
                    WindowManager.LayoutParams.WRAP_CONTENT,
                )
            }
            alert.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
                setTextColor(SolsalixColors.danger.toArgb())
                textSize = SolsalixTypo.body.value
                isAllCaps = false
                minHeight = dp(SolsalixSpacing.minTapTarget)
                background = GradientDrawable().apply {
                    setColor(SolsalixColors.background.toArgb())
                    cornerRadius = dp(SolsalixSpacing.shadowRadius).toFloat()
                    setStroke(dp(SolsalixSpacing.borderWidth), SolsalixColors.danger.toArgb())
                }
            }
            // The framework's button panel is looked up by resource name; if no such view is
            // found, the padding is skipped.
            alert.findViewById<View>(
                activity.resources.getIdentifier("buttonPanel", "id", "android"),
            )?.setPadding(padding, gap, padding, padding)
        }
        return true
    }

    @Suppress("DEPRECATION")
    override fun requestAudioFocus(callId: ByteArray, onGranted: () -> Unit, onLost: () -> Boolean): Boolean {
        // On API 28 and newer the whole job, and its result, is delegated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return CallTelecomRuntime.requestAudioFocus(app, callId, onGranted, onLost)
        // Drops any request held from earlier, so at most one pre-28 request is held; this also
        // resets the mode to MODE_NORMAL.
        abandonAudioFocus(callId)
        // Every loss, permanent or transient (including ducking), is reported to the caller.
        val listener = AudioManager.OnAudioFocusChangeListener { change ->
            if (change <= AudioManager.AUDIOFOCUS_LOSS) onLost()
        }
        focusChange = listener
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setOnAudioFocusChangeListener(listener)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            .setAcceptsDelayedFocusGain(false)
            .build()
        focusRequest = request
        // Delayed gain is refused, so the request either succeeds or fails right away. On failure
        // the stored request is dropped and the mode stays MODE_NORMAL.
        val granted = audio.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (granted) {
            // The mode switches to communication before onGranted runs, so the callback already
            // sees it.
            audio.mode = AudioManager.MODE_IN_COMMUNICATION
            onGranted()
        } else {
            focusRequest = null
            focusChange = null
        }
        return granted
    }

    override fun abandonAudioFocus(callId: ByteArray) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            CallTelecomRuntime.abandonAudioFocus(callId)
            return
        }
        // The request is abandoned only if one is held, but the mode is reset to normal either
        // way.
        focusRequest?.let(audio::abandonAudioFocusRequest)
        focusRequest = null
        focusChange = null
        audio.mode = AudioManager.MODE_NORMAL
    }
}
