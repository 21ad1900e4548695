package com.solsalix.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uniffi.solsalix_ffi.BridgeDialogMessage

/**
 * One row of the channel feed: the day plate, the bubble at the chosen size, then a 6 dp gap.
 * [row] is the message's place in [messages] (the day plate compares it with the one before);
 * [index] its place in the whole dialog, which the toggles, the acknowledgement and the rename
 * pass on.
 */
@Composable
internal fun ChannelMessageItem(
    messages: List<BridgeDialogMessage>,
    row: Int,
    index: Int,
    bubbleSize: Int,
    expanded: Boolean,
    selected: Boolean,
    onToggleExpand: (Int) -> Unit,
    onToggleSelect: (Int) -> Unit,
    onAcknowledgePriority: (Int) -> Unit,
    onSaveAttachment: (ByteArray, String, String) -> Unit,
    onOpenAttachment: (ByteArray, String, String) -> Unit,
    onCopyAttachment: (ByteArray, String, String) -> Unit,
    onShareAttachment: (ByteArray, String, String) -> Unit,
    openFailedIds: Set<String>,
    onCancelAttachment: (ByteArray) -> Unit,
    onRequestAttachmentAgain: (ByteArray) -> Unit,
    onEdit: (Int) -> Unit,
    onRenameSentAttachment: (Int, Int, String) -> Unit,
    hooks: SafeChatHooks? = null,
) {
    PlashkaDnya(messages, row, "channel_chat")
    BubbleContents(bubbleSize) {
        // Throws IndexOutOfBoundsException if row falls outside messages.
        val msg = messages[row]
        MessageBubble(
            index,
            msg,
            12.sp,
            expanded,
            selected,
            onToggleExpand,
            onToggleSelect,
            onAcknowledgePriority,
            onSaveAttachment,
            onOpenAttachment,
            onCopyAttachment,
            onShareAttachment,
            hooks,
            openFailedIds,
            onCancelAttachment,
            onRequestAttachmentAgain,
            "channel_priority_incoming_marker",
            "channel_chat",
            // start editing the chosen message and move focus to the input
            onEdit,
            onRenameSentAttachment,
        )
    }
    Spacer(Modifier.height(6.dp))
}
