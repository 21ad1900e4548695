package com.solsalix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

// Stores the lock flag; once it is released the state is refreshed.
suspend fun solsalixAppContentApplyReentryLock(still: Boolean, reentryLocked: MutableState<Boolean>, bridge: SolsalixBridge, dialogRevision: MutableState<ULong>, context: Context, composeRevision: MutableState<ULong>, appState: MutableState<BridgeAppState>, participants: MutableState<List<ParticipantView>>) {
    // The flag is stored before any refresh, so the refresh below already sees the lock cleared.
    solsalixAppContentSetReentryLocked(reentryLocked, still)
    // reentryLocked is passed on to the refresh too.
    if (!still) solsalixAppContentRefresh(bridge, dialogRevision, context, composeRevision, appState, participants, reentryLocked)
}
