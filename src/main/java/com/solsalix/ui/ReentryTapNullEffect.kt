package com.solsalix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

private suspend fun reentryTapNullEffect(
    bridge: SolsalixBridge,
    reentryLocked: MutableState<Boolean>,
    dialogRevision: MutableState<ULong>,
    context: Context,
    composeRevision: MutableState<ULong>,
    appState: MutableState<BridgeAppState?>,
    participants: MutableState<List<ParticipantView>>,
) {
    // The cast gives null its UByte? type, so this tap is sent with no value.
    val still = bridge.reentryTap(null as UByte?)
    if (!still) enterHome(bridge)
    // The order matches reentryTapEffect: the bridge work happens first, then the state changes
    // run on Main.
    withContext(Dispatchers.Main) {
        stillRefreshEffect(
            still, reentryLocked,
            bridge, dialogRevision, context, composeRevision,
            appState, participants,
        )
    }
}
