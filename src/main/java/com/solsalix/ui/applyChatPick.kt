package com.solsalix.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.solsalix.ui.screens.NaborChata
import com.solsalix.ui.screens.PickedFile
import com.solsalix.ui.screens.Vybrannoe
import kotlin.jvm.internal.Ref
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

/**
 * Clears the busy flag, stores or releases the picked files under the pick's key, then refreshes
 * app content in every case.
 */
private fun applyChatPick(
    files: Ref.ObjectRef<List<PickedFile>?>,
    n: NaborChata,
    context: Context,
    t: (String) -> String,
    naborBusy: MutableState<Boolean>,
    bridge: SolsalixBridge,
    dialogRevision: MutableState<ULong>,
    composeRevision: MutableState<ULong>,
    appState: MutableState<BridgeAppState?>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
) {
    // Reset the busy flag.
    naborBusy.value = false
    val picked = files.element
    // embodiment is null when no files were picked, and otherwise whatever polozhit returns.
    val embodiment = picked?.let {
        Vybrannoe.polozhit(n.key, it)
    }
    when (embodiment) {
        true -> n.clear()
        false -> {
            // Rejected: release the picked files and mark the refusal.
            Vybrannoe.brosit(picked!!)
            n.otkaz = true
        }
        // Files are released only if some were picked.
        null -> {
            if (picked != null) Vybrannoe.brosit(picked)
            Toast.makeText(context, t("chat.set_failed"), Toast.LENGTH_LONG).show()
        }
    }
    // Re-fetch state.
    appState.refreshAppContent(
        bridge, dialogRevision, context, composeRevision, participants, reentryLocked
    )
}
