/*
 * Runs AttachmentReaderOpenCall inside withContext on the supplied dispatcher, so the bridge call
 * executes there while the caller suspends until the ParcelReader returns.
 */
package com.solsalix.ui

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParcelReader

internal class QueuedAttachmentReaderOpen(
    private val actionQueue: CoroutineDispatcher,
    private val bridge: SolsalixBridge,
    private val address: String,
    private val peerSlot: UByte,
    private val attachment: ByteArray,
) {
    // Opens the reader on the action queue's dispatcher.
    suspend operator fun invoke(): ParcelReader = withContext(actionQueue) {
        // Each invoke builds a new call object from the same constructor values.
        AttachmentReaderOpenCall(
            bridge,
            address,
            peerSlot,
            attachment,
        ).invoke()
    }
}
