package com.solsalix.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.solsalix.safe.SafeShareOut
import com.solsalix.ui.screens.NaborChata
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.SolsalixBridge

// Запускает внешнее действие и отмечает, что запуск прошёл.
internal fun launchNaborNaruzhu(context: Context, intent: Intent): Boolean {
    context.startActivity(intent)
    // Reached only after startActivity returns; if it throws, the caller keeps false.
    return true
}

/**
 * "Share out": the set's files, decrypted into break-glass copies, go to another app through the
 * system's share sheet. Needs the dialog's peer; the set is busy until the sheet is up.
 */
internal fun naborNaruzhu(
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
    // With no dialog peer selected nothing happens: busy is not set and no toast is shown.
    val p = peer ?: return
    // The items are copied before launching, so later edits to the set don't change what this job
    // handles.
    val items = nabor.items.toList()
    naborBusy.value = true
    scope.launch(queue) {
        var ok = false
        try {
            val dok = items.map { item ->
                val mime = documentMime(item.name, item.mime).ifEmpty { "application/octet-stream" }
                SafeShareOut.ChatDocument(item.name, mime, vlozhenieVFail(bridge, p, item.id))
            }
            val otpravka = SafeShareOut.chatSheet(context, dok)
            withContext(Dispatchers.Main) { ok = launchNaborNaruzhu(context, otpravka) }
        } catch (e: Exception) { }
        withContext(Dispatchers.Main) { naborNaruzhuResult(ok, nabor, context, t, { naborBusy.value = it }, redraw) }
    }
}
