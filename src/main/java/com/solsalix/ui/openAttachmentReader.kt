package com.solsalix.ui

import com.solsalix.ui.screens.NaborItem
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParcelReader

// Open a reader over one attachment's body.
private fun openAttachmentReader(
    bridge: SolsalixBridge,
    address: String,
    peer: UByte,
    item: NaborItem,
): ParcelReader = bridge.openAttachmentReader(address, peer, item.id)
