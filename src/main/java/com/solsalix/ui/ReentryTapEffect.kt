package com.solsalix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

internal suspend fun reentryTapEffect(
    bridge: SolsalixBridge,
    n: Int,
    reentryLocked: MutableState<Boolean>,
    dialogRevision: MutableState<ULong>,
    context: Context,
    composeRevision: MutableState<ULong>,
    appState: MutableState<BridgeAppState?>,
    participants: MutableState<List<ParticipantView>>,) {
    // A value of n outside 0..255 wraps when narrowed, so 256 becomes 0 and -1 becomes 255.
    val still = bridge.reentryTap(n.toUByte())
    if (!still) enterHome(bridge)
    // The bridge calls above stay on the caller's dispatcher. The lock update and refresh run on
    // Main, after enterHome has already run.
    withContext(Dispatchers.Main) {
        reentryLocked.value = still
        if (!still) {
            refresh(
                bridge, dialogRevision, context, composeRevision,
                appState, participants, reentryLocked,
            )
        }
    }
}
