package com.solsalix.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

import java.io.File

import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.SolsalixBridge

import kotlin.UByte

/**
 * Remembers which attachment to write and asks the system for a target document
 * (ACTION_CREATE_DOCUMENT); the result goes to [saveAttachmentToDocument].
 */
internal fun saveAttachmentTo(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingSave: MutableState<Pair<ByteArray, String>?>,
    attachmentId: ByteArray,
    filename: String,
    mime: String,
) {
    // This is set before launching because the result handler reads it when the picker returns.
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
 * Writes the attachment [id] of the dialog with [peer] into the document [uri] the user picked;
 * true when it got there. Runs on the action queue (the bridge's lastError is read after the
 * dispatch).
 */
fun saveAttachmentToDocument(
    context: Context,
    bridge: SolsalixBridge,
    peer: UByte,
    id: ByteArray,
    savedUris: MutableMap<String, Uri>,
    uri: Uri,
    name: String,
): Boolean {
    val exportDir = File(context.cacheDir, "export")
    exportDir.mkdirs()
    // The nanoTime prefix keeps two exports of the same file name from overwriting each other in
    // the cache directory; only the last segment of the name is used.
    val exportPath = File(exportDir, "${System.nanoTime()}_${File(name).name}").absolutePath
    bridge.dispatch(BridgeAction.SaveAttachment(peer, id, exportPath))
    // Copy the exported file into the picked document; if that fails, the
    // document is removed again.
    val saved = bridge.appState().lastError == null && File(exportPath).isFile
    var transferredToDocument = false
    if (saved) {
        try {
            // A null stream from openOutputStream counts as a failed copy; copyTo returns a byte
            // count, so a completed copy compares as non-null.
            transferredToDocument = context.contentResolver.openOutputStream(uri)?.use { output ->
                File(exportPath).inputStream().use { input -> input.copyTo(output) }
            } != null
        } catch (_: Exception) {}
        if (transferredToDocument) {
            savedUris[id.joinToString("") { "%02x".format(it) }] = uri
        }
    }
    // This also runs when the export itself failed, so no empty document is left behind; deletion
    // errors are ignored.
    if (!transferredToDocument) {
        try {
            DocumentsContract.deleteDocument(context.contentResolver, uri)
        } catch (_: Exception) {
        }
    }
    // The cache copy is removed whether or not the transfer succeeded.
    File(exportPath).delete()
    return transferredToDocument
}
