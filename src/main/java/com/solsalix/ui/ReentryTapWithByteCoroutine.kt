package com.solsalix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

/**
 * Reports the tapped byte, and when the lock is released, enters home and redraws; otherwise the
 * lock stays.
 */
internal suspend fun reentryTapWithByteCoroutine(
    bridge: SolsalixBridge,
    n: Int,
    reentryLocked: MutableState<Boolean>,
    dialogRevision: MutableState<ULong>,
    context: Context,
    composeRevision: MutableState<ULong>,
    appState: MutableState<BridgeAppState>,
    participants: MutableState<List<ParticipantView>>
) {
    // toUByte keeps only the low 8 bits, so 300 becomes 44 and -1 becomes 255.
    val still = bridge.reentryTap(n.toUByte())
    if (!still) {
        enterHome(bridge)
    }
    withContext(Dispatchers.Main) {
        // Compose state is written on Main, after enterHome has finished off it.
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
