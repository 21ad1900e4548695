package com.solsalix.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlin.ULong
import uniffi.solsalix_ffi.BridgeDialogMessage

/**
 * Holds the arguments until addChatItems can be run against a LazyListScope. They are passed on by
 * position and several callbacks share a type, so this order must match addChatItems or a swap
 * still compiles.
 */
class ChannelChatLambda3(val messages: List<BridgeDialogMessage>, val selectedIndex: Int, val listHeight: MutableIntState, val expanded: List<Int>, val selection: List<Int>, val onToggleExpand: (Int) -> kotlin.Unit, val onToggleSelect: (Int) -> kotlin.Unit, val onAcknowledgePriority: (Int) -> kotlin.Unit, val onSaveAttachment: (ByteArray, kotlin.String, kotlin.String) -> kotlin.Unit, val onOpenAttachment: (ByteArray, kotlin.String, kotlin.String) -> kotlin.Unit, val onCopyAttachment: (ByteArray, kotlin.String, kotlin.String) -> kotlin.Unit, val onShareAttachment: (ByteArray, kotlin.String, kotlin.String) -> kotlin.Unit, val openFailedIds: Set<kotlin.String>, val onCancelAttachment: (ByteArray) -> kotlin.Unit, val onRequestAttachmentAgain: (ByteArray) -> kotlin.Unit, val editingMsg: MutableState<ULong?>, val draft: MutableState<kotlin.String>, val onRenameSentAttachment: (Int, Int, kotlin.String) -> kotlin.Unit, val inputFocus: FocusRequester) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // Any argument that is not a LazyListScope throws ClassCastException at this cast.
        return addChatItems(messages, selectedIndex, listHeight, expanded, selection, onToggleExpand, onToggleSelect, onAcknowledgePriority, onSaveAttachment, onOpenAttachment, onCopyAttachment, onShareAttachment, openFailedIds, onCancelAttachment, onRequestAttachmentAgain, editingMsg, draft, onRenameSentAttachment, inputFocus, p1 as LazyListScope)
    }
}
