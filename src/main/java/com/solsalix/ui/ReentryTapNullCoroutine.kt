package com.solsalix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

internal suspend fun reentryTapNullCoroutine(
    bridge: SolsalixBridge,
    reentryLocked: MutableState<Boolean>,
    dialogRevision: MutableState<ULong>,
    context: Context,
    composeRevision: MutableState<ULong>,
    appState: MutableState<BridgeAppState>,
    participants: MutableState<List<ParticipantView>>
) {
    // Same flow as the byte variant, but reports the tap with no byte.
    val still = bridge.reentryTap(null)
    if (!still) {
        enterHome(bridge)
    }
    withContext(Dispatchers.Main) {
        // Written even when still locked, so the UI matches the bridge's answer.
        reentryLocked.value = still
        if (!still) {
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
}
