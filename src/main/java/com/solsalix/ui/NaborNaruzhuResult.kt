package com.solsalix.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.solsalix.ui.screens.NaborChata

import kotlin.jvm.internal.Ref

import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

// Итог внешнего запуска: при успехе очищает набор, иначе показывает ошибку;
// затем обновляет состояние.
internal fun naborNaruzhuResult(
    ok: Ref.BooleanRef,
    n: NaborChata,
    context: Context,
    t: (String) -> String,
    setNaborBusy: (Boolean) -> Unit,
    bridge: SolsalixBridge,
    revision: MutableState<ULong>,
    composeRevision: MutableState<ULong>,
    bridgeStateHolder: MutableState<BridgeAppState?>,
    participantsHolder: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
) {
    // Cleared before branching so the busy state ends on both success and failure.
    setNaborBusy(false)
    // False when startActivity threw or never ran; the set is then left intact.
    if (ok.element) {
        n.clear()
    } else {
        Toast.makeText(context, t("chat.set_failed"), Toast.LENGTH_LONG).show()
    }
    // Runs on both paths so the UI state is refreshed either way.
    refresh(bridge, revision, context, composeRevision, bridgeStateHolder, participantsHolder, reentryLocked)
}
