package com.solsalix.call

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.solsalix.SolsalixActivity

/**
 * Android intent vocabulary for the call.
 */
object CallIntent {
    // Notification-action intents. Each carries only the call id.
    const val ACTION_REJECT = "com.solsalix.call.REJECT"
    const val ACTION_END = "com.solsalix.call.END"

    // Activity-launching intents. Two distinct actions because one Activity
    // hosts both flows and must know which it was summoned for.
    const val ACTION_ANSWER = "com.solsalix.call.ANSWER"
    const val ACTION_SHOW = "com.solsalix.call.SHOW"

    const val ACTION_CALL_ID = "com.solsalix.call.ID"

    /** Display-only peer label. */
    const val PEER_NAME = "com.solsalix.call.PEER_NAME"

    /**
     * Answer flow: the incoming notification's accept action.
     */
    fun answerActivity(context: Context, callId: String): Intent =
        activityIntent(context, callId, ACTION_ANSWER, "answer")

    /**
     * Show-only flow: opens the call screen from a notification without
     * answering.
     */
    fun showActivity(context: Context, callId: String): Intent =
        activityIntent(context, callId, ACTION_SHOW, "show")

    private fun activityIntent(
        context: Context,
        callId: String,
        action: String,
        suffix: String,
    ): Intent =
        Intent(context, SolsalixActivity::class.java).apply {
            this.action = action
            // The data URI gives each call id and flow its own Intent identity. Intent equality
            // ignores extras, so two calls' PendingIntents with the same request code would
            // otherwise merge.
            data =
                Uri.fromParts(
                    "solsalix-call",
                    "$callId/$suffix",
                    null,
                )
            // The call id is also carried as an extra under the key shared with the service
            // actions.
            putExtra(ACTION_CALL_ID, callId)
            // NEW_TASK allows starting from a non-Activity context. SINGLE_TOP and
            // REORDER_TO_FRONT bring an existing instance forward instead of stacking a new one.
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }
}
