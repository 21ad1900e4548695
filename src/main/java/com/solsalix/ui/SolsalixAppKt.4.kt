package com.solsalix.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.solsalix.safe.SafeShareOut
import com.solsalix.ui.screens.NaborChata
import com.solsalix.ui.screens.Nabory
import com.solsalix.ui.screens.Vybrannoe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

// Each helper needs a selected dialog peer: it marks the set as busy, prepares the
// chat's items on the given dispatcher and finishes the work on the main thread.
private fun naborNaruzhu(
    scope: CoroutineScope,
    mainDispatcher: ExecutorCoroutineDispatcher,
    appState: MutableState<BridgeAppState>,
    naborBusy: MutableState<Boolean>,
    context: Context,
    bridge: SolsalixBridge,
    t: (String) -> String,
    dialogRevision: MutableState<ULong>,
    composeRevision: MutableState<ULong>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
    nabor: NaborChata,
) {
    // With no dialog peer selected nothing happens: busy is not set and no toast is shown.
    val peer = appState.value.dialogPeerSlot ?: return
    val peerByte = peer.toByte()
    // The items are copied before launching, so later edits to the set don't change what this job
    // handles.
    val items = nabor.items.toList()
    naborBusy.value = true
    scope.launch(mainDispatcher) {
        val mainThread = kotlinx.coroutines.Dispatchers.Main
        var rezult = false
        try {
            val dok = items.map { item ->
                val mime = documentMime(item.name, item.mime).ifEmpty { "application/octet-stream" }
                SafeShareOut.ChatDocument(item.name, mime, vlozhenieVFail(bridge, peerByte, item.id))
            }
            val otpravka = SafeShareOut.chatSheet(context, dok)
            withContext(mainThread) {
                context.startActivity(otpravka)
                // Set only after startActivity returns, so a throw from it still leads to the
                // error toast.
                rezult = true
            }
        } catch (e: Exception) { }
        // The catch leaves rezult false, so this block runs after success and failure alike; the
        // revision bumps and the copies from appState are not skipped when a step throws.
        withContext(mainThread) {
            dialogRevision.value += 1u
            composeRevision.value += 1u
            participants.value = appState.value.participants
            reentryLocked.value = appState.value.reentryLocked
            val tekst = t(if (rezult) "nabor_naruzhu_otkryto" else "nabor_naruzhu_oshibka")
            naborBusy.value = false
            Toast.makeText(context, tekst, Toast.LENGTH_SHORT).show()
        }
    }
}

private fun naborVEtotChat(
    scope: CoroutineScope,
    mainDispatcher: ExecutorCoroutineDispatcher,
    appState: MutableState<BridgeAppState>,
    naborBusy: MutableState<Boolean>,
    context: Context,
    bridge: SolsalixBridge,
    t: (String) -> String,
    dialogRevision: MutableState<ULong>,
    composeRevision: MutableState<ULong>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
    nabor: NaborChata,
) {
    val peer = appState.value.dialogPeerSlot ?: return
    val peerByte = peer.toByte()
    val items = nabor.items.toList()
    naborBusy.value = true
    scope.launch(mainDispatcher) {
        val mainThread = kotlinx.coroutines.Dispatchers.Main
        var peresylka: Vybrannoe? = null
        try {
            peresylka = Vybrannoe.dlyaPeresylki(
                context,
                items.map { item -> item.name to vlozhenieVFail(bridge, peerByte, item.id) },
            )
        } catch (e: Exception) { }
        withContext(mainThread) {
            dialogRevision.value += 1u
            composeRevision.value += 1u
            participants.value = appState.value.participants
            reentryLocked.value = appState.value.reentryLocked
            val v = peresylka
            // A null here means building the forward threw; the set is released and an error toast
            // is shown.
            if (v == null) {
                naborBusy.value = false
                Toast.makeText(context, t("nabor_vlozheniya_oshibka"), Toast.LENGTH_SHORT).show()
            } else {
                // On this path naborBusy stays true until predlozhitNachat calls back with the
                // uri, and is cleared only there.
                v.predlozhitNachat(context) { uri ->
                    naborBusy.value = false
                    Toast.makeText(context, t("pereslan"), Toast.LENGTH_SHORT).show()
                    openDocument(context, uri, v.imya, v.mime)
                }
            }
        }
    }
}

private fun naborVDrugoyChat(
    scope: CoroutineScope,
    mainDispatcher: ExecutorCoroutineDispatcher,
    appState: MutableState<BridgeAppState>,
    naborBusy: MutableState<Boolean>,
    context: Context,
    bridge: SolsalixBridge,
    t: (String) -> String,
    nabory: Nabory,
    dialogRevision: MutableState<ULong>,
    composeRevision: MutableState<ULong>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
    nabor: NaborChata,
) {
    val peer = appState.value.dialogPeerSlot ?: return
    val peerByte = peer.toByte()
    val items = nabor.items.toList()
    naborBusy.value = true
    scope.launch(mainDispatcher) {
        val mainThread = kotlinx.coroutines.Dispatchers.Main
        var peresylka: Vybrannoe? = null
        try {
            peresylka = Vybrannoe.dlyaPeresylki(
                context,
                items.map { item -> item.name to vlozhenieVFail(bridge, peerByte, item.id) },
            )
        } catch (e: Exception) { }
        withContext(mainThread) {
            dialogRevision.value += 1u
            composeRevision.value += 1u
            participants.value = appState.value.participants
            reentryLocked.value = appState.value.reentryLocked
            val p = peresylka
            // Cleared before the branch so the set is released whether or not the attachments were
            // prepared.
            naborBusy.value = false
            if (p == null) {
                Toast.makeText(context, t("nabor_vlozheniya_oshibka"), Toast.LENGTH_SHORT).show()
            } else {
                // The pending forward is kept by the set holder until another chat is picked.
                var cel by nabory
                // Assigning to the delegated cel calls setValue on nabory, so the value is stored
                // in nabory rather than in a local.
                cel = p
                Toast.makeText(context, t("pereslat_iz_nabora"), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
