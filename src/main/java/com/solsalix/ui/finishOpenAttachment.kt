package com.solsalix.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * Reports a failed open, then refreshes app content whether the open succeeded or not.
 */
internal fun finishOpenAttachment(
    ok: Boolean,
    action: Int,
    key: String,
    context: Context,
    t: (String) -> String,
    openFailedIds: MutableState<Set<String>>,
    redraw: () -> Unit,
) {
    // The set is replaced rather than mutated so state observers see the change; a repeated key
    // leaves it unchanged.
    if (!ok) {
        // Action 0 marks the item as failed to open; other actions show a toast.
        if (action == 0) openFailedIds.value = openFailedIds.value + key
        else Toast.makeText(context, t("safe.operation_failed"), Toast.LENGTH_LONG).show()
    }
    redraw()
}
