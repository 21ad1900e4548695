/*
 * Keeps app-level Compose state and staged files in step with the native bridge. The two sweep
 * functions list the files in an app directory and build a set of absolute paths that the bridge
 * still names (for priority files, active safe drafts too). They then remove every listed file
 * whose path is not in that set. The rest are thin reads and writes of MutableState values, and
 * each write notifies the Compose readers of that state.
 */
package com.solsalix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solsalix.safe.SafeSelectionFull
import com.solsalix.safe.SafeTarget
import com.solsalix.ui.screens.CallPresentationRequirement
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

internal fun solsalixAppContentGetKopiiZhdut(state: MutableState<Boolean>): Boolean = state.value

internal fun solsalixAppContentSetKopiiZhdut(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Deletes staged priority files that neither the core nor a running safe copy still refers to.
internal fun solsalixAppContentSweepPriorityCompose(
    bridge: SolsalixBridge,
    context: Context,
    safeDrafts: ConcurrentHashMap.KeySetView<String, Boolean>,
) {
    // While the bridge reports parcel work, the whole sweep is skipped, so no staged file is
    // removed in the middle of that work.
    if (bridge.hasParcelWork()) return
    val dir = File(context.filesDir, "priority_compose")
    // Matching is by exact absolute path string, so a referenced path given in another form, such
    // as a relative one, will not keep its file.
    val referenced =
        (bridge.priorityComposePaths().toSet() + bridge.outgoingSourcePaths() + safeDrafts)
    // listFiles returns null when the directory does not exist, and then nothing happens.
    dir.listFiles()?.forEach { staged ->
        if (staged.absolutePath !in referenced) com.solsalix.ui.screens.Vybrannoe.steret(staged)
    }
}

// Deletes outgoing copies the core no longer refers to and records whether any remain.
internal fun solsalixAppContentSweepOutgoing(
    context: Context,
    bridge: SolsalixBridge,
    referencesExist: MutableState<Boolean>,
) {
    Vybrannoe.attach(context)
    val referenced = bridge.outgoingSourcePaths().toSet()
    File(context.cacheDir, "outgoing").listFiles()?.forEach { staged ->
        if (staged.absolutePath !in referenced) staged.delete()
    }
    Vybrannoe.sweep(referenced)
    // This is true whenever the core still names at least one outgoing path, even if some deletes
    // above returned false.
    referencesExist.value = referenced.isNotEmpty()
}

private fun onSettingsToggled(
    context: Context,
    hasBatteryAccess: MutableState<Boolean>,
    callReadiness: MutableState<CallPresentationRequirement?>,
    value: Boolean,
) {
    // The flag is cleared whatever value is passed, and call readiness is recomputed from the
    // context.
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

private fun readCount(state: MutableState<Int>): Int = state.value

private fun writeCount(state: MutableState<Int>, value: Int) {
    state.value = value
}
