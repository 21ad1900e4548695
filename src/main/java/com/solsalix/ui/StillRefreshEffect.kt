package com.solsalix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

/**
 * Its only caller runs it inside Dispatchers.Main.
 */
private fun stillRefreshEffect(
    still: Boolean,
    reentryLocked: MutableState<Boolean>,
    bridge: SolsalixBridge,
    dialogRevision: MutableState<ULong>,
    context: Context,
    composeRevision: MutableState<ULong>,
    appState: MutableState<BridgeAppState?>,
    participants: MutableState<List<ParticipantView>>,
) {
    // The lock is written before refresh, so when still is false, refresh receives an already
    // cleared lock.
    reentryLocked.value = still
    if (!still) {
        refresh(
            bridge, dialogRevision, context, composeRevision,
            appState, participants, reentryLocked,
        )
    }
}
