package com.solsalix.ui

import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeOutgoingAttachment
import uniffi.solsalix_ffi.SolsalixBridge

/** Hand the files to the bridge as priority attachments. */
internal fun addPriorityFiles(bridge: SolsalixBridge, files: List<BridgeOutgoingAttachment>) {
    // Unlike saving, no lastError check follows this dispatch.
    bridge.dispatch(BridgeAction.AddPriorityFiles(files))
}
