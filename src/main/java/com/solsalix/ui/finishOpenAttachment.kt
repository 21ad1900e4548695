package com.solsalix.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlin.collections.plus
import kotlin.jvm.internal.Ref
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView
import kotlin.ULong

/**
 * Reports a failed open, then refreshes app content whether the open succeeded or not.
 */
private fun finishOpenAttachment(
    ok: Ref.BooleanRef,
    action: Int,
    key: String,
    context: Context,
    t: (String) -> String,
    openFailedIds: MutableState<Set<String>>,
    bridge: SolsalixBridge,
    dialogRevision: MutableState<ULong>,
    composeRevision: MutableState<ULong>,
    appState: MutableState<BridgeAppState?>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
) {
    // The set is replaced rather than mutated so state observers see the change; a repeated key
    // leaves it unchanged.
    if (!ok.element) {
        // Action 0 marks the item as failed to open; other actions show a toast.
        if (action == 0) openFailedIds.value = openFailedIds.value + key
        else Toast.makeText(context, t("safe.operation_failed"), Toast.LENGTH_LONG).show()
    }
    appState.refreshAppContent(
        bridge, dialogRevision, context, composeRevision, participants, reentryLocked
    )
}
