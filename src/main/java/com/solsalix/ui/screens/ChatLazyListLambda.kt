package com.solsalix.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import uniffi.solsalix_ffi.BridgeDialogMessage
import uniffi.solsalix_ffi.BridgeFileTransfer

/**
 * Holds every argument chatLazyList needs so the list body can be handed over as a plain
 * LazyListScope -> Unit. The fields are vals set once, so new messages or a new selection need a
 * new instance. draft, focused and indexState are passed as state holders, not as the values they
 * hold.
 */
internal class ChatLazyListLambda(
    private val messages: List<BridgeDialogMessage>,
    private val startIndex: Int,
    private val indexState: MutableIntState,
    private val pinned: List<PinnedMessageState>,
    private val archived: List<ArchivedTransferState>,
    private val onOpen: (BridgeFileTransfer) -> Unit,
    private val onDelete: (BridgeFileTransfer) -> Unit,
    private val onSelect: (BridgeFileTransfer) -> Unit,
    private val onReply: (BridgeDialogMessage, Int, Long) -> Unit,
    private val onCopy: (BridgeDialogMessage, Int, Long) -> Unit,
    private val onSave: (BridgeDialogMessage, Int, Long) -> Unit,
    private val onReport: (BridgeDialogMessage, Int, Long) -> Unit,
    private val hooks: SafeChatHooks,
    private val selectedIds: Set<Long>,
    private val onTextChange: (String) -> Unit,
    private val onSend: (String) -> Unit,
    private val draft: MutableState<String>,
    private val focused: MutableState<Boolean>,
    private val keyboard: SoftwareKeyboardController?,
    private val onMore: (Long, Int, Long) -> Unit,
    private val focusRequester: FocusRequester
) : Function1<LazyListScope, Unit> {
    /**
     * p1 is the LazyListScope supplied on each call and goes through as scope. Named arguments
     * keep this mapping correct even if chatLazyList reorders its parameters.
     */
    override fun invoke(p1: LazyListScope) {
        chatLazyList(
            messages = messages,
            startIndex = startIndex,
            indexState = indexState,
            pinned = pinned,
            archived = archived,
            onOpen = onOpen,
            onDelete = onDelete,
            onSelect = onSelect,
            onReply = onReply,
            onCopy = onCopy,
            onSave = onSave,
            onReport = onReport,
            hooks = hooks,
            selectedIds = selectedIds,
            onTextChange = onTextChange,
            onSend = onSend,
            draft = draft,
            focused = focused,
            keyboard = keyboard,
            onMore = onMore,
            focusRequester = focusRequester,
            scope = p1
        )
    }
}
