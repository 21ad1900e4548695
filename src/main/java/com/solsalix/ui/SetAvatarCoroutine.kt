/*
 * Sends a new avatar image to the bridge, closes the open overlay, then refreshes the Compose
 * state on the main dispatcher.
 */
package com.solsalix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

internal suspend fun setAvatarCoroutine(
    bridge: SolsalixBridge,
    image: ByteArray,
    dialogRevision: MutableState<ULong>,
    context: Context,
    composeRevision: MutableState<ULong?>,
    appState: MutableState<BridgeAppState>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>
) {
    // Both dispatches run on the caller's dispatcher, with the avatar set before the overlay
    // closes; if either throws, the refresh below is skipped.
    bridge.dispatch(BridgeAction.SetOwnAvatar(image))
    bridge.dispatch(BridgeAction.CloseOverlay)
    // The refresh is run on Dispatchers.Main because it is handed the Compose state holders.
    withContext(Dispatchers.Main) {
        refresh(
            bridge,
            dialogRevision,
            context,
            composeRevision,
            appState,
            participants,
            reentryLocked
        )
    }
}
