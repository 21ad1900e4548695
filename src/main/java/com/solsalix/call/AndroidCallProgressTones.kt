/*
 * Each set call either starts a tone in place of the current one, stops the current tone when the
 * same call asks for none, or ignores a repeat. All state changes happen under the instance lock,
 * and the busy tone's timer re-enters set with a null tone to stop it.
 */
package com.solsalix.call

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.util.Log

/** Plays Android call-progress tones for one call at a time; the busy tone stops itself after five seconds. */
internal class AndroidCallProgressTones {
    private val handler = Handler(Looper.getMainLooper())
    private var generator: ToneGenerator? = null
    private var token: String? = null
    private var kind: CallProgressTone? = null
    private var expiry: Runnable? = null

    @Synchronized
    fun set(callId: String, tone: CallProgressTone?) {
        if (tone == null) {
            // A null tone from a different call leaves the current call's tone playing.
            if (token == callId) clear()
            return
        }
        // Repeating the same call and tone keeps the tone running rather than restarting it.
        if (token == callId && kind == tone) return
        clear()
        try {
            val generator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
            this.generator = generator
            token = callId
            kind = tone
            val code = if (tone == CallProgressTone.RINGBACK)
                ToneGenerator.TONE_SUP_RINGTONE else ToneGenerator.TONE_SUP_BUSY
            // A duration of -1 makes ringback play until it is stopped.
            val duration = if (tone == CallProgressTone.BUSY) 5_000 else -1
            if (!generator.startTone(code, duration)) { clear(); return }
            if (tone == CallProgressTone.BUSY) {
                // Because the timer calls set(callId, null), it stops the tone only if this call
                // still owns it.
                expiry = Runnable { set(callId, null) }.also { handler.postDelayed(it, duration.toLong()) }
            }
        } catch (error: RuntimeException) {
            clear()
            Log.w(LOG_TAG, "progress tone unavailable", error)
        }
    }

    private fun clear() {
        expiry?.let(handler::removeCallbacks)
        expiry = null
        val old = generator
        generator = null
        token = null
        kind = null
        try {
            old?.stopTone()
        } finally {
            old?.release()
        }
    }

    private companion object {
        const val LOG_TAG = "SOLSALIX_CALL"
    }
}
