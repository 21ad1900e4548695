package com.solsalix.ui

import java.io.File
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.SolsalixBridge

// Save the attachment into the given file; fails if the bridge reports an error.
internal fun saveAttachmentFile(
    file: File,
    bridge: SolsalixBridge,
    peer: UByte,
    attachmentId: ByteArray,
) {
    bridge.dispatch(BridgeAction.SaveAttachment(peer, attachmentId, file.absolutePath))
    // Throws IllegalStateException when the dispatch left an error in the app state.
    check(bridge.appState().lastError == null) { "Check failed." }
}

/**
 * Writer for [com.solsalix.safe.SafeShareOut]: lets the bridge decrypt the attachment into the
 * given file and fails when the bridge reports an error.
 */
internal fun vlozhenieVFail(bridge: SolsalixBridge, peer: UByte, attachmentId: ByteArray): suspend (File) -> Unit = { file ->
    saveAttachmentFile(file, bridge, peer, attachmentId)
}
