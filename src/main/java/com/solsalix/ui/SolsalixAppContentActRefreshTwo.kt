package com.solsalix.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

// Тот же вызов `refresh` для второго действия, с теми же хранилищами состояния.
internal fun actRefreshTwo(
    bridge: SolsalixBridge,
    revision: MutableState<ULong>,
    ctx: Context,
    composeRevision: MutableState<ULong>,
    bridgeStateHolder: MutableState<BridgeAppState?>,
    participantsHolder: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
) = refresh(bridge, revision, ctx, composeRevision, bridgeStateHolder, participantsHolder, reentryLocked)
