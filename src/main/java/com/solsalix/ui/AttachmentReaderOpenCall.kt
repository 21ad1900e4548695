/*
 * Binds an address, peer slot and attachment bytes at construction, and each invoke asks the
 * bridge to open a ParcelReader for them.
 */
package com.solsalix.ui

import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParcelReader

internal class AttachmentReaderOpenCall(
    private val bridge: SolsalixBridge,
    private val address: String,
    private val peerSlot: UByte,
    private val attachment: ByteArray,
) {
    suspend operator fun invoke(): ParcelReader =
        bridge.openAttachmentReader(address, peerSlot, attachment)
}
