package com.solsalix.ui.screens

import androidx.compose.runtime.Composer
import kotlin.ULong
import kotlin.UByte

/**
 * Captures every argument so chatBody can be called later as a two-argument function. Arguments
 * are passed on purely by position. Several share one function type, such as the four attachment
 * callbacks or onToggleExpand and onToggleSelect, so this order must stay in step with chatBody or
 * a swap compiles silently.
 */
class ChannelChatLambda20(val title: kotlin.String, val messages: List<uniffi.solsalix_ffi.BridgeDialogMessage>, val chatExpanded: List<kotlin.Int>, val chatSelection: List<kotlin.Int>, val canSend: kotlin.Boolean, val editingMsgId: kotlin.ULong?, val onCancelEdit: () -> kotlin.Unit, val onSend: () -> kotlin.Unit, val onToggleExpand: (kotlin.Int) -> kotlin.Unit, val onToggleSelect: (kotlin.Int) -> kotlin.Unit, val onClearSelection: () -> kotlin.Unit, val onAcknowledgePriority: (kotlin.Int) -> kotlin.Unit, val onDeleteMessage: (kotlin.Int) -> kotlin.Unit, val onCopy: () -> kotlin.Unit, val onForward: () -> kotlin.Unit, val onReply: (ULong) -> kotlin.Unit, val onAttach: () -> kotlin.Unit, val onPickPhoto: (kotlin.ByteArray) -> kotlin.Unit, val replyToId: kotlin.ULong?, val onSearch: (kotlin.String, kotlin.Boolean) -> kotlin.Unit, val onSaveAttachment: (ByteArray, kotlin.String, kotlin.String) -> kotlin.Unit, val onOpenAttachment: (ByteArray, kotlin.String, kotlin.String) -> kotlin.Unit, val onCopyAttachment: (ByteArray, kotlin.String, kotlin.String) -> kotlin.Unit, val onShareAttachment: (ByteArray, kotlin.String, kotlin.String) -> kotlin.Unit, val openFailedIds: Set<kotlin.String>, val onCancelAttachment: (ByteArray) -> kotlin.Unit, val onRequestAttachmentAgain: (ByteArray) -> kotlin.Unit, val onEditCompleted: (Int, Int) -> kotlin.Unit, val onRenameSentAttachment: (Int, Int, kotlin.String) -> kotlin.Unit, val isLoadingMore: kotlin.Boolean, val hasMore: kotlin.Boolean, val draftText: kotlin.String, val marker: UByte?, val onScrollTo: (Int?) -> kotlin.Unit, val firstVisible: Int, val onScrolledToEnd: () -> kotlin.Unit, val unreadCount: kotlin.Int, val onOpenThread: (Int) -> kotlin.Unit, val threadTitle: kotlin.String, val onLoadMore: (Int) -> kotlin.Unit, val pageSize: kotlin.Int, val pageIndex: kotlin.Int, val lastIndex: kotlin.Int, val selectedIndex: kotlin.Int, val maxLines: kotlin.Int, val minLines: kotlin.Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // p1 must be a Composer and p2 an Int. Any other type throws ClassCastException here,
        // before chatBody runs.
        return chatBody(title, messages, chatExpanded, chatSelection, canSend, editingMsgId, onCancelEdit, onSend, onToggleExpand, onToggleSelect, onClearSelection, onAcknowledgePriority, onDeleteMessage, onCopy, onForward, onReply, onAttach, onPickPhoto, replyToId, onSearch, onSaveAttachment, onOpenAttachment, onCopyAttachment, onShareAttachment, openFailedIds, onCancelAttachment, onRequestAttachmentAgain, onEditCompleted, onRenameSentAttachment, isLoadingMore, hasMore, draftText, marker, onScrollTo, firstVisible, onScrolledToEnd, unreadCount, onOpenThread, threadTitle, onLoadMore, pageSize, pageIndex, lastIndex, selectedIndex, maxLines, minLines, p1 as Composer, p2 as Int)
    }
}
