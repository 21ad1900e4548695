package com.solsalix.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ULong
import uniffi.solsalix_ffi.BridgeDialogMessage

internal class ChannelChatItemContent(private val messages: List<BridgeDialogMessage>, private val bubbleSize: MutableIntState, private val chatExpanded: List<Int>, private val chatSelection: List<Int>, private val onToggleExpand: (Int) -> kotlin.Unit, private val onToggleSelect: (Int) -> kotlin.Unit, private val onAcknowledgePriority: (Int) -> kotlin.Unit, private val onSaveAttachment: (ByteArray, kotlin.String, kotlin.String) -> kotlin.Unit, private val onOpenAttachment: (ByteArray, kotlin.String, kotlin.String) -> kotlin.Unit, private val onCopyAttachment: (ByteArray, kotlin.String, kotlin.String) -> kotlin.Unit, private val onShareAttachment: (ByteArray, kotlin.String, kotlin.String) -> kotlin.Unit, private val openFailedIds: Set<kotlin.String>, private val onCancelAttachment: (ByteArray) -> kotlin.Unit, private val onRequestAttachmentAgain: (ByteArray) -> kotlin.Unit, private val editingMsg: MutableState<ULong?>, private val draft: MutableState<String>, private val onRenameSentAttachment: (Int, Int, kotlin.String) -> kotlin.Unit, private val inputFocus: FocusRequester) {
    /**
     * Renders one row as a day plate, the bubble, then a 6 dp gap. Expansion and selection are
     * looked up by the row's position in messages, not by message id.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        PlashkaDnya(messages, index, "channel_chat")
        BubbleContents(bubbleSize.intValue) {
            // Throws IndexOutOfBoundsException if index falls outside messages.
            val msg = messages[index]
            // Both contains checks scan their whole list once for every rendered row.
            val chatMaxW = chatExpanded.contains(index)
            val chatPickMode = chatSelection.contains(index)
            MessageBubble(
                index,
                msg,
                12.sp,
                chatMaxW,
                chatPickMode,
                onToggleExpand,
                onToggleSelect,
                onAcknowledgePriority,
                onSaveAttachment,
                onOpenAttachment,
                onCopyAttachment,
                onShareAttachment,
                null,
                openFailedIds,
                onCancelAttachment,
                onRequestAttachmentAgain,
                "channel_priority_incoming_marker",
                "channel_chat",
                { i ->
                    // start editing the chosen message and move focus to the input
                    editingMsg.value = messages[i].clientTxnId
                    // Replaces any text already in the draft with the text of the message being
                    // edited.
                    draft.value = messages[i].text
                    inputFocus.requestFocus()
                },
                onRenameSentAttachment
            )
        }
        Spacer(Modifier.height(6.dp))
    }
}
