package com.solsalix.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

import kotlin.ULong

/**
 * Passes the same arguments, in the same order, to refresh, so it behaves exactly like
 * refreshAfterSend.
 */
fun refreshAfterSave(
    bridge: SolsalixBridge,
    dialogRevision: MutableState<ULong>,
    context: Context,
    composeRevision: MutableState<ULong>,
    appState: MutableState<BridgeAppState>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
) {
    refresh(bridge, dialogRevision, context, composeRevision, appState, participants, reentryLocked)
}
