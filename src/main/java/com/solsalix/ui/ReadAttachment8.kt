package com.solsalix.ui

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.SolsalixBridge

/**
 * Suspends the caller while the bridge call runs on actionQueue and returns its reader.
 */
private suspend fun readAttachment8(
    actionQueue: ExecutorCoroutineDispatcher,
    bridge: SolsalixBridge,
    address: String,
    peerSlot: UByte,
    attachment: ByteArray,
) = withContext(actionQueue) {
    bridge.openAttachmentReader(address, peerSlot, attachment)
}
