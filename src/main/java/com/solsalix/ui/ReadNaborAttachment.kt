package com.solsalix.ui

import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParcelReader

/** Opens a reader for the given attachment of a peer. */
private fun readNaborAttachment(
    bridge: SolsalixBridge,
    address: String,
    peer: UByte,
    id: ByteArray,
): ParcelReader? = bridge.openAttachmentReader(address, peer, id)
