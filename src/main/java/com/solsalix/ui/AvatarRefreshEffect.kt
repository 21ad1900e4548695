package com.solsalix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

/**
 * Its only caller runs it inside Dispatchers.Main. Unlike stillRefreshEffect, it takes
 * reentryLocked last, in the same order refresh does.
 */
private fun avatarRefreshEffect(
    bridge: SolsalixBridge,
    dialogRevision: MutableState<ULong>,
    context: Context,
    composeRevision: MutableState<ULong>,
    appState: MutableState<BridgeAppState?>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
) {
    refresh(
        bridge, dialogRevision, context, composeRevision,
        appState, participants, reentryLocked,
    )
}
