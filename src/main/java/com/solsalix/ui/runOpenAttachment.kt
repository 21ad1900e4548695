package com.solsalix.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.solsalix.safe.SafeShareOut
import com.solsalix.ui.screens.vidFoto
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.SolsalixBridge

// Hand the attachment off to another app and report whether it succeeded.
internal fun runOpenAttachment(
    uri: Uri,
    action: Int,
    context: Context,
    filename: String,
    mime: String,
): Boolean = openAttachmentHandoff(action, context, filename, mime, uri)

/**
 * Hands a decrypted copy to the outside world: 1 copies it to the clipboard, 2 shares it,
 * anything else opens it in a viewer. Returns false when the handoff failed.
 */
internal fun openAttachmentHandoff(action: Int, context: Context, filename: String, mime: String, uri: Uri): Boolean =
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
 * Opens, copies or shares an attachment of the dialog with [peer]. Executable types are never
 * opened; they and every failed open are marked in [openFailedIds]. An already saved copy is
 * reused for opening, otherwise the attachment is decrypted into a fresh copy first.
 */
internal fun openAttachment(
    cachedUris: Map<String, Uri>,
    scope: CoroutineScope,
    ioDispatcher: CoroutineDispatcher,
    openFailedIds: MutableState<Set<String>>,
    context: Context,
    peer: UByte?,
    bridge: SolsalixBridge,
    t: (String) -> String,
    redraw: () -> Unit,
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
            if (!runOpenAttachment(cached, action, context, filename, mime)) {
                openFailedIds.value = openFailedIds.value + key
            }
            return
        }
    }
    // Without a dialog peer nothing can be decrypted, and no failure is marked.
    peer ?: return
    scope.launch(ioDispatcher) {
        var handedOff = false
        try {
            val uri = SafeShareOut.chatCopy(context, filename, vlozhenieVFail(bridge, peer, attachmentId))
            // The handoff starts activities and touches the clipboard, so it runs on the main
            // thread.
            withContext(Dispatchers.Main) { handedOff = runOpenAttachment(uri, action, context, filename, mime) }
        } catch (e: Exception) {
            // A failed decrypt or copy is reported below like a refused handoff.
        }
        withContext(Dispatchers.Main) { finishOpenAttachment(handedOff, action, key, context, t, openFailedIds, redraw) }
    }
}

/**
 * Opens the photo viewer; the key is scoped to the current dialog. `null` closes it.
 */
internal fun otkrytFoto(composeKey: String?, openedPhoto: MutableState<String?>, name: String?) {
    // Prefixing the dialog key keeps the same name in another dialog from matching.
    openedPhoto.value = if (name != null) "$composeKey|$name" else null
}

/**
 * A photo (by name and MIME, [vidFoto]) opens in the photo viewer, keyed by the hex form of its
 * id; anything else goes through [openAttachment].
 */
internal fun otkrytVlozhenie(
    composeKey: String?,
    openedPhoto: MutableState<String?>,
    cachedUris: Map<String, Uri>,
    scope: CoroutineScope,
    ioDispatcher: CoroutineDispatcher,
    openFailedIds: MutableState<Set<String>>,
    context: Context,
    peer: UByte?,
    bridge: SolsalixBridge,
    t: (String) -> String,
    redraw: () -> Unit,
    attachmentId: ByteArray,
    filename: String,
    mime: String,
) {
    if (vidFoto(filename, mime) != null) {
        otkrytFoto(composeKey, openedPhoto, idHex(attachmentId))
    } else {
        openAttachment(
            cachedUris, scope, ioDispatcher, openFailedIds, context, peer, bridge, t, redraw,
            attachmentId, filename, mime,
        )
    }
}
