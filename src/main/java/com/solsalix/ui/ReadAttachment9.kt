package com.solsalix.ui

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.SolsalixBridge

/**
 * The caller's thread is never blocked; openAttachmentReader executes on actionQueue and returns
 * its reader.
 */
private suspend fun readAttachment9(
    actionQueue: ExecutorCoroutineDispatcher,
    bridge: SolsalixBridge,
    address: String,
    peerSlot: UByte,
    attachment: ByteArray,
) = withContext(actionQueue) {
    bridge.openAttachmentReader(address, peerSlot, attachment)
}
