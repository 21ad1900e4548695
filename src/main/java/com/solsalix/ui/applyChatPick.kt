package com.solsalix.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.solsalix.ui.screens.NaborChata
import com.solsalix.ui.screens.PickedFile
import com.solsalix.ui.screens.Vybrannoe
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.SolsalixBridge

/**
 * "Add to this chat": the set's files are decrypted into the composer's folder and put into this
 * chat's composer, to be sent on again.
 */
internal fun naborVEtotChat(
    scope: CoroutineScope,
    queue: CoroutineDispatcher,
    peer: UByte?,
    naborBusy: MutableState<Boolean>,
    context: Context,
    bridge: SolsalixBridge,
    t: (String) -> String,
    redraw: () -> Unit,
    nabor: NaborChata,
) {
    val p = peer ?: return
    val items = nabor.items.toList()
    naborBusy.value = true
    scope.launch(queue) {
        val files = try {
            Vybrannoe.dlyaPeresylki(context, items.map { item -> item.name to vlozhenieVFail(bridge, p, item.id) })
        } catch (e: Exception) { null }
        withContext(Dispatchers.Main) { applyChatPick(files, nabor, context, t, naborBusy, redraw) }
    }
}

/**
 * Clears the busy flag, stores or releases the picked files under the pick's key, then refreshes
 * app content in every case.
 */
internal fun applyChatPick(
    files: List<PickedFile>?,
    n: NaborChata,
    context: Context,
    t: (String) -> String,
    naborBusy: MutableState<Boolean>,
    redraw: () -> Unit,
) {
    // Reset the busy flag.
    naborBusy.value = false
    val picked = files
    // embodiment is null when no files were picked, and otherwise whatever polozhit returns.
    val embodiment = picked?.let {
        Vybrannoe.polozhit(n.key, it)
    }
    when (embodiment) {
        true -> n.clear()
        false -> {
            // Rejected: release the picked files and mark the refusal.
            Vybrannoe.brosit(picked)
            n.otkaz = true
        }
        // Files are released only if some were picked.
        null -> {
            if (picked != null) Vybrannoe.brosit(picked)
            Toast.makeText(context, t("chat.set_failed"), Toast.LENGTH_LONG).show()
        }
    }
    // Re-fetch state.
    redraw()
}
