package com.solsalix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

private suspend fun avatarUpdateEffect(
    bridge: SolsalixBridge,
    image: ByteArray,
    dialogRevision: MutableState<ULong>,
    context: Context,
    composeRevision: MutableState<ULong>,
    appState: MutableState<BridgeAppState?>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
) {
    // If this throws, the overlay stays open and no refresh runs.
    bridge.dispatch(BridgeAction.SetOwnAvatar(image))
    bridge.dispatch(BridgeAction.CloseOverlay)
    // The refresh runs only after both dispatches, so it reads the new avatar with the overlay
    // already closed.
    withContext(Dispatchers.Main) {
        avatarRefreshEffect(
            bridge, dialogRevision, context, composeRevision,
            appState, participants, reentryLocked,
        )
    }
}
