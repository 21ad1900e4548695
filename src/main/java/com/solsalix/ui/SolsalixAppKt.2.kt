package com.solsalix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solsalix.safe.SafeSelectionFull
import com.solsalix.safe.SafeTarget
import com.solsalix.ui.screens.PickedFile
import com.solsalix.ui.screens.Vybrannoe
import com.solsalix.ui.screens.callPresentationRequirement
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.BridgeOfflineNotice
import uniffi.solsalix_ffi.BridgeOutgoingAttachment
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

internal fun readFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Deletes staged priority files that neither the core nor a running safe copy still refers to.
internal fun sweepPriorityCompose(
    bridge: SolsalixBridge,
    context: Context,
    safeDrafts: ConcurrentHashMap.KeySetView<String, Boolean>,
) {
    // Any pending parcel work skips the whole sweep, so no staged file is deleted while it runs.
    if (bridge.hasParcelWork()) return
    val dir = File(context.filesDir, "priority_compose")
    // Matching is by absolute path string, so every source here must hold absolute paths. Safe
    // drafts still being written count as referenced.
    val referenced =
        (bridge.priorityComposePaths().toSet() + bridge.outgoingSourcePaths() + safeDrafts)
    // A missing directory gives null from listFiles, and nothing is deleted.
    dir.listFiles()?.forEach { staged ->
        if (staged.absolutePath !in referenced) com.solsalix.ui.screens.Vybrannoe.steret(staged)
    }
}

// Deletes outgoing copies the core no longer refers to and records whether any remain.
internal fun sweepOutgoing(
    context: Context,
    bridge: SolsalixBridge,
    referencesExist: MutableState<Boolean>,
) {
    Vybrannoe.attach(context)
    val referenced = bridge.outgoingSourcePaths().toSet()
    File(context.cacheDir, "outgoing").listFiles()?.forEach { staged ->
        if (staged.absolutePath !in referenced) staged.delete()
    }
    // Vybrannoe gets the same referenced set that guarded the outgoing directory.
    Vybrannoe.sweep(referenced)
    // True only while the core still refers to at least one outgoing copy.
    referencesExist.value = referenced.isNotEmpty()
}

private fun onSettingsToggled(
    context: Context,
    hasBatteryAccess: MutableState<Boolean>,
    callReadiness: MutableState<CallPresentationRequirement>,
    value: Boolean,
) {
    hasBatteryAccess.value = false
    callReadiness.value = callPresentationRequirement(context)
}

private fun readPending(state: MutableState<Boolean>): Boolean = state.value

private fun writePending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOfflineNotice(state: MutableState<BridgeOfflineNotice?>): BridgeOfflineNotice? = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun sendPickedFiles(
    bridge: SolsalixBridge,
    scope: CoroutineScope,
    dispatcher: ExecutorCoroutineDispatcher,
    appState: MutableState<BridgeAppState>,
    context: Context,
    inFlight: MutableState<Boolean>,
    dialogRevision: MutableState<ULong>,
    composeRevision: MutableState<ULong>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
    picked: List<PickedFile>,
    priority: Boolean,
) {
    if (bridge.reentryLocked()) return
    // Without a dialog peer nothing is held or launched, so there is nothing to release.
    val peer = appState.readAppState().dialogPeerSlot ?: return
    // Hold the plain file sources so a sweep cannot free them while the send runs.
    val ownership =
        picked
            .mapNotNull { it.uri.takeIf { uri -> uri.scheme == "file" }?.path }
            .also(com.solsalix.ui.screens.Vybrannoe::uderzhat)
    scope.launch(dispatcher) {
        val attachments =
            picked.mapNotNull { file ->
                // Plain files go by path; any other pick is copied first.
                val path = file.uri.takeIf { it.scheme == "file" }?.path
                    ?: copyPicked(context, file.uri)?.first
                path?.let { BridgeOutgoingAttachment(it, file.displayName, file.viewOnly) }
            }
        try {
            // An empty list dispatches nothing and leaves inFlight unchanged.
            if (attachments.isNotEmpty()) {
                bridge.dispatch(BridgeAction.SendFiles(peer, attachments, priority))
                inFlight.value = true
            }
        } finally {
            // Held sources are released even when dispatch throws. Copies made above were never
            // held.
            com.solsalix.ui.screens.Vybrannoe.otpustit(ownership)
        }
        // The refresh runs on the main thread because it writes Compose state.
        withContext(Dispatchers.Main) {
            refresh(bridge, dialogRevision, context, composeRevision, appState, participants, reentryLocked)
        }
    }
}

/**
 * Chat targets pass the chosen list to Vybrannoe.izSeyfa. Priority targets copy every
 * item into a priority_compose draft; a failed write removes the copies made so far,
 * and a list that would take the priority files past 10 is refused.
 */
private fun safeIntoChat(context: Context, address: String): SafeTarget =
    SafeTarget(true) { materials ->
        com.solsalix.ui.screens.Vybrannoe.izSeyfa(context, address, materials)
    }

private fun safeIntoPriority(
    context: Context,
    safeDrafts: ConcurrentHashMap.KeySetView<String, Boolean>,
    ioDispatcher: ExecutorCoroutineDispatcher,
    appState: MutableState<BridgeAppState>,
    bridge: SolsalixBridge,
    dialogRevision: MutableState<ULong>,
    composeRevision: MutableState<ULong>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
): SafeTarget =
    SafeTarget(false) { materials ->
        val occupied = appState.readAppState().priorityFiles.size
        // Example: 7 existing plus 4 chosen is 11 and is refused, while 6 plus 4 is allowed.
        if (materials.size + occupied > 10) throw SafeSelectionFull()
        val draftDir = File(context.filesDir, "priority_compose").apply { mkdirs() }
        val drafts = ArrayList<File>()
        try {
            try {
                for (working in materials) {
                    val draft = File(draftDir, "safe-${System.nanoTime()}.bin")
                    // The draft is recorded before its write, so a sweep during the write keeps it
                    // and the catch can still remove it.
                    drafts += draft
                    safeDrafts.add(draft.absolutePath)
                    withContext(Dispatchers.IO) {
                        com.solsalix.ui.screens.writeSafeFile(draft, working)
                    }
                }
            } catch (failure: Exception) {
                // A failed write drops every copy made so far.
                drafts.forEach(com.solsalix.ui.screens.Vybrannoe::steret)
                throw failure
            }
            val attachments = drafts.zip(materials) { draft, working ->
                BridgeOutgoingAttachment(draft.absolutePath, working.name)
            }
            withContext(ioDispatcher) { sendPriorityAttachments(bridge, attachments) }
        } finally {
            // The drafts no longer need protection from the priority_compose sweep.
            drafts.forEach { safeDrafts.remove(it.absolutePath) }
        }
        // This is reached only when the send succeeds. A thrown failure skips the refresh.
        refresh(bridge, dialogRevision, context, composeRevision, appState, participants, reentryLocked)
    }

private fun readCount(state: MutableState<Int>): Int = state.value

private fun writeCount(state: MutableState<Int>, value: Int) {
    state.value = value
}
