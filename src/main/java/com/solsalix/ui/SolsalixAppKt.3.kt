package com.solsalix.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.solsalix.safe.SafeShareOut
import com.solsalix.ui.screens.MemberParticipant
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

/**
 * Maps the bridge's participant rows onto the member list shown by the screens.
 */
private fun toMember(list: List<ParticipantView>): List<MemberParticipant> =
    list.map { view ->
        MemberParticipant(
            view.slotIndex.toInt(),
            view.displayName,
            view.isOccupied,
            view.isSelf,
            view.noteAvailable,
            view.unreadCount,
            view.priorityUnacked,
            view.priorityAcked,
        )
    }

/**
 * Re-reads the bridge state after an attachment action so the chat reflects it.
 */
private fun refreshAfterAttachment(
    bridge: SolsalixBridge,
    dialogRevision: MutableState<ULong>,
    composeRevision: MutableState<ULong>,
    appState: MutableState<BridgeAppState>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
) {
    // The revision counters change on every refresh, so anything keyed on them recomposes even
    // when the state read back is equal.
    dialogRevision.value = dialogRevision.value + 1u
    composeRevision.value = composeRevision.value + 1u
    appState.value = bridge.appState()
    participants.value = bridge.participants()
    // The lock is released only after the state has been read again.
    reentryLocked.value = false
}

/**
 * CREATE_DOCUMENT result. The pending attachment is consumed in any case; it is only written
 * when the user picked a target, the dialog still has a peer and the picker returned OK.
 */
private fun onSaveDocResult(
    scope: CoroutineScope,
    ioDispatcher: ExecutorCoroutineDispatcher,
    pendingSave: MutableState<Pair<ByteArray, String>?>,
    appState: MutableState<BridgeAppState>,
    context: Context,
    bridge: SolsalixBridge,
    cachedUris: Map<String, Uri>,
    dialogRevision: MutableState<ULong>,
    composeRevision: MutableState<ULong>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
    result: ActivityResult,
) {
    val pending = pendingSave.value
    // The pending pair is taken and cleared before any check, so a cancelled or failed picker
    // never leaves it behind for the next result.
    pendingSave.value = null
    val target = result.data?.data
    // The peer is read when the result arrives; if the dialog has no peer by then, nothing is
    // written.
    val peer = appState.value.dialogPeerSlot
    if (pending != null && target != null && peer != null && result.resultCode == Activity.RESULT_OK) {
        val (attachmentId, filename) = pending
        scope.launch(ioDispatcher) {
            try {
                // A copy decrypted earlier is reused; otherwise the attachment is decrypted into a
                // fresh copy first.
                val source = cachedUris[idHex(attachmentId)]
                    ?: SafeShareOut.chatCopy(context, filename, vlozhenieVFail(bridge, peer, attachmentId))
                // A null stream on either side skips the copy without an error.
                context.contentResolver.openInputStream(source)?.use { input ->
                    context.contentResolver.openOutputStream(target)?.use { output -> input.copyTo(output) }
                }
            } catch (e: Exception) {
                // The target document stays as the picker created it.
            }
            // This runs after success and failure alike, so reentryLocked is always released once
            // the write ends.
            withContext(Dispatchers.Main) {
                refreshAfterAttachment(bridge, dialogRevision, composeRevision, appState, participants, reentryLocked)
            }
        }
    }
}

/**
 * Remembers which attachment to write and asks the system for a target document.
 */
private fun saveAttachmentTo(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingSave: MutableState<Pair<ByteArray, String>?>,
    attachmentId: ByteArray,
    filename: String,
    mime: String,
) {
    // This is set before launching because onSaveDocResult reads it when the picker returns.
    pendingSave.value = attachmentId to filename
    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    // The picker is always given a type; an empty documentMime result falls back to a generic
    // binary type.
    intent.type = documentMime(filename, mime).ifEmpty { "application/octet-stream" }
    intent.putExtra(Intent.EXTRA_TITLE, filename)
    try {
        launcher.launch(intent)
    } catch (e: ActivityNotFoundException) {
        // No activity handles the request, so no result will arrive to consume the pending
        // attachment.
        pendingSave.value = null
    }
}

/**
 * Hands a decrypted copy to the outside world: 1 copies it to the clipboard, 2 shares it,
 * anything else opens it in a viewer. Returns false when the handoff failed.
 */
private fun handoff(action: Int, context: Context, filename: String, mime: String, uri: Uri): Boolean =
    try {
        when (action) {
            1 -> {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newUri(context.contentResolver, filename, uri))
            }
            2 -> {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = documentMime(filename, mime).ifEmpty { "*/*" }
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                // The read grant covers the intent's data and ClipData, not extras, so the URI is
                // repeated here for the receiver.
                intent.clipData = ClipData.newUri(context.contentResolver, filename, uri)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(Intent.createChooser(intent, null))
            }
            else -> {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, documentMime(filename, mime).ifEmpty { "*/*" })
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            }
        }
        true
    } catch (e: Exception) {
        // Any exception, such as no matching activity or a refused permission, counts as a failed
        // handoff.
        false
    }

/**
 * Opens, copies or shares an attachment. Executable types are never opened; they and every
 * failed open are marked in [openFailedIds]. An already decrypted copy is reused for opening,
 * otherwise the attachment is decrypted into a fresh copy first.
 */
private fun openAttachment(
    cachedUris: Map<String, Uri>,
    scope: CoroutineScope,
    ioDispatcher: ExecutorCoroutineDispatcher,
    openFailedIds: MutableState<Set<String>>,
    context: Context,
    appState: MutableState<BridgeAppState>,
    bridge: SolsalixBridge,
    t: (String) -> String,
    dialogRevision: MutableState<ULong>,
    composeRevision: MutableState<ULong>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
    attachmentId: ByteArray,
    filename: String,
    mime: String,
    action: Int = 0,
) {
    val key = idHex(attachmentId)
    // A retry clears the earlier failure mark first.
    openFailedIds.value = openFailedIds.value - key
    // Trailing dots and spaces are dropped before the extension is taken, so "Report.EXE. " gives
    // "exe"; a name without a dot gives "".
    val extension = filename.trimEnd('.', ' ').substringAfterLast('.', "").lowercase()
    // Only opening is blocked for these types; copying and sharing still go ahead.
    if (action == 0 && extension in ZAPUSKAEMYE) {
        openFailedIds.value = openFailedIds.value + key
        return
    }
    // A cached copy is reused only for opening; copy and share always decrypt a fresh copy.
    if (action == 0) {
        val cached = cachedUris[key]
        if (cached != null) {
            if (!handoff(action, context, filename, mime, cached)) {
                openFailedIds.value = openFailedIds.value + key
            }
            return
        }
    }
    // Without a dialog peer nothing can be decrypted, and no failure is marked.
    val peer = appState.value.dialogPeerSlot ?: return
    scope.launch(ioDispatcher) {
        var handedOff = false
        try {
            val uri = SafeShareOut.chatCopy(context, filename) { file -> vlozhenieVFail(bridge, peer, attachmentId)(file) }
            // The handoff starts activities and touches the clipboard, so it runs on the main
            // thread.
            withContext(Dispatchers.Main) { handedOff = handoff(action, context, filename, mime, uri) }
        } catch (e: Exception) {
            // A failed decrypt or copy is reported below like a refused handoff.
        }
        withContext(Dispatchers.Main) {
            if (!handedOff) {
                if (action == 0) {
                    openFailedIds.value = openFailedIds.value + key
                } else {
                    Toast.makeText(context, t("attachment_action_failed"), Toast.LENGTH_SHORT).show()
                }
            }
            refreshAfterAttachment(bridge, dialogRevision, composeRevision, appState, participants, reentryLocked)
        }
    }
}

/**
 * Opens the photo viewer; the key is scoped to the current dialog. `null` closes it.
 */
private fun otkrytFoto(appState: MutableState<BridgeAppState>, openedPhoto: MutableState<String?>, name: String?) {
    // Prefixing the dialog key keeps the same name in another dialog from matching.
    openedPhoto.value = if (name != null) appState.value.dialogComposeKey + "|" + name else null
}

/**
 * Writer for [SafeShareOut]: lets the bridge decrypt the attachment into the given file and
 * fails when the bridge reports an error.
 */
private fun vlozhenieVFail(bridge: SolsalixBridge, peer: UByte, attachmentId: ByteArray): suspend (File) -> Unit = { file ->
    bridge.dispatch(BridgeAction.SaveAttachment(peer, attachmentId, file.absolutePath))
    check(bridge.appState().lastError == null)
}
