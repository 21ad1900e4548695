package com.solsalix.ui.screens

import uniffi.solsalix_ffi.BridgeDialogMessage

/**
 * A no-argument handler that runs messageAction with the captured message, index and callbacks
 * each time it is invoked.
 */
internal class ChatMessageActionLambda(
    private val message: BridgeDialogMessage,
    private val isOutgoing: Boolean,
    private val onCopy: (String) -> Unit,
    private val index: Int,
    private val onReply: (Long) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        messageAction(message, isOutgoing, onCopy, index, onReply)
    }
}
