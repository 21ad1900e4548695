package com.solsalix.ui.screens

import androidx.compose.runtime.Composer
import uniffi.solsalix_ffi.BridgeDialogMessage
import uniffi.solsalix_ffi.BridgeFileTransfer

/**
 * Same 23 fields as ChatDialogMessageLambdaA and C, but this one calls chatDialogMessageB. itemA
 * to itemD share one type and go by position. Reordering them here or in the callee swaps
 * callbacks and still compiles.
 */
internal class ChatDialogMessageLambdaB(
    private val index: Int,
    private val message: BridgeDialogMessage,
    private val timeMillis: Long,
    private val isOutgoing: Boolean,
    private val isSelected: Boolean,
    private val onA: (BridgeDialogMessage) -> Unit,
    private val onB: (String) -> Unit,
    private val onC: (Long) -> Unit,
    private val itemA: (BridgeDialogMessage, Int, Long) -> Unit,
    private val itemB: (BridgeDialogMessage, Int, Long) -> Unit,
    private val itemC: (BridgeDialogMessage, Int, Long) -> Unit,
    private val itemD: (BridgeDialogMessage, Int, Long) -> Unit,
    private val hooks: SafeChatHooks,
    private val keys: Set<Long>,
    private val onE: (BridgeDialogMessage) -> Unit,
    private val onF: (BridgeFileTransfer) -> Unit,
    private val labelA: String,
    private val labelB: String,
    private val onG: (String) -> Unit,
    private val content: (Long, Int, Long) -> Unit,
    private val sizeA: Int,
    private val sizeB: Int,
    private val sizeC: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The Composer and Compose's Int are appended after the 23 captured values, in that order, and
     * are not altered.
     */
    override fun invoke(p1: Composer, p2: Int) {
        chatDialogMessageB(
            index,
            message,
            timeMillis,
            isOutgoing,
            isSelected,
            onA,
            onB,
            onC,
            itemA,
            itemB,
            itemC,
            itemD,
            hooks,
            keys,
            onE,
            onF,
            labelA,
            labelB,
            onG,
            content,
            sizeA,
            sizeB,
            sizeC,
            p1,
            p2
        )
    }
}
