package com.solsalix.ui

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

import kotlin.ULong
import kotlin.UByte

suspend fun saveAttachmentToDocument(
    context: Context,
    bridge: SolsalixBridge,
    peer: UByte,
    id: ByteArray,
    savedUris: MutableMap<String, Uri>,
    dialogRevision: MutableState<ULong>,
    composeRevision: MutableState<ULong>,
    appState: MutableState<BridgeAppState>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
    uri: Uri,
    name: String,
) {
    val exportDir = File(context.cacheDir, "export")
    exportDir.mkdirs()
    // The nanoTime prefix keeps two exports of the same file name from overwriting each other in
    // the cache directory.
    val exportPath = File(exportDir, "${System.nanoTime()}_$name").absolutePath
    bridge.dispatch(
        BridgeAction.SaveAttachment(
            peer = peer,
            attachmentId = id,
            exportPath = exportPath,
            null,
        ),
    )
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
            savedUris[idHex(id)] = uri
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
    withContext(Dispatchers.Main) {
        refreshAfterSave(bridge, dialogRevision, context, composeRevision, appState, participants, reentryLocked)
    }
}
