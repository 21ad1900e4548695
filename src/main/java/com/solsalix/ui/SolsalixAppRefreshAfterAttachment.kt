/*
 * Refreshes caller-owned Compose state after an attachment step: two revision counters are bumped,
 * app state and participants are re-read from the bridge, then a reentry flag is released, all
 * synchronously on the calling thread.
 */
package com.solsalix.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.solsalix.safe.SafeShareOut
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

/**
 * Re-reads the bridge state after an attachment action so the chat reflects it.
 */
private fun refreshAfterAttachment(
    bridge: SolsalixBridge,
    dialogRevision: MutableState<ULong>,
    composeRevision: MutableState<ULong>,
    appState: MutableState<BridgeAppState>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
) {
    // Each bump yields a new value, so readers keyed on these counters see a change; at ULong's
    // maximum the addition wraps to 0.
    dialogRevision.value = dialogRevision.value + 1u
    composeRevision.value = composeRevision.value + 1u
    // App state is read before participants.
    appState.value = bridge.appState()
    participants.value = bridge.participantsOfActiveEntity()
    // Cleared only after both bridge reads return; if either throws, the lock stays set.
    reentryLocked.value = false
}
