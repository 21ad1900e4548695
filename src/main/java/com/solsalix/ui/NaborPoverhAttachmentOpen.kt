package com.solsalix.ui

import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParcelReader

internal class NaborPoverhAttachmentOpen(
    private val bridge: SolsalixBridge,
    private val address: String,
    private val peer: UByte,
    private val id: ByteArray,
) {
    /**
     * Same open as AttachmentReaderOpenCall, run on the caller's dispatcher, not the action queue.
     */
    suspend operator fun invoke(): ParcelReader =
        bridge.openAttachmentReader(address, peer, id)
}
