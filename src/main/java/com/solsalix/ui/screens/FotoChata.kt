package com.solsalix.ui.screens

import uniffi.solsalix_ffi.BridgeAttachment

/**
 * Two hex digits per byte. Negative bytes print unsigned, so [10, -1] gives "0aff".
 */
class FotoChata constructor(val att: BridgeAttachment, val sentAt: ULong, val mime: kotlin.String) {
    // lowercase hex form of the attachment id
    val key: kotlin.String = att.attachmentId.joinToString("") { "%02x".format(it) }
}
