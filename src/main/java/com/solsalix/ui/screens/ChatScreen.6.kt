package com.solsalix.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.ui.components.BackArrow
import com.solsalix.ui.components.NotificationSignals
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixSpacing
import com.solsalix.ui.theme.SolsalixTypo
import uniffi.solsalix_ffi.BridgeAttachment
import uniffi.solsalix_ffi.BridgeDialogMessage

private fun messageBubbleOnIndex(function: (Int) -> Unit, i: Int) {
    function(i)
}

private fun messageBubbleReadFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun messageBubbleWriteFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

// Priority messages only react when z is set; other messages always use function1.
private fun messageBubbleOnTap(
    message: BridgeDialogMessage,
    z: Boolean,
    function: (Int) -> Unit,
    i: Int,
    function1: (Int) -> Unit
) {
    // A priority message tapped while z is false is ignored: neither callback runs, so function1
    // never fires for priority messages.
    if (message.isPriority) {
        return if (z) {
            function(i)
        } else {
            return
        }
    }
    function1(i)
}

private fun messageBubbleToggleAttachment(chata: NaborChata, attachment: BridgeAttachment, message: BridgeDialogMessage) {
    // The attachment is keyed together with the message's sentAtUnix. add below uses the same key.
    chata.toggle(attachment, message.sentAtUnix)
}

private fun messageBubbleAddAttachment(chata: NaborChata, attachment: BridgeAttachment, message: BridgeDialogMessage) {
    chata.add(attachment, message.sentAtUnix)
}

private fun messageBubbleOpenAttachment1(function: (String, String, String) -> Unit, attachment: BridgeAttachment) {
    // Arguments go in the order id, filename, mime.
    function(attachment.attachmentId, attachment.filename, attachment.mime)
}

private fun messageBubbleOpenAttachment2(function: (String, String, String) -> Unit, attachment: BridgeAttachment) {
    function(attachment.attachmentId, attachment.filename, attachment.mime)
}

private fun messageBubbleOpenAttachment3(function: (String, String, String) -> Unit, attachment: BridgeAttachment) {
    function(attachment.attachmentId, attachment.filename, attachment.mime)
}

private fun messageBubbleOpenAttachment4(function: (String, String, String) -> Unit, attachment: BridgeAttachment) {
    function(attachment.attachmentId, attachment.filename, attachment.mime)
}

private fun messageBubbleOnAttachmentId1(function: (String) -> Unit, attachment: BridgeAttachment) {
    function(attachment.attachmentId)
}

private fun messageBubbleOnAttachmentId2(function: (String) -> Unit, attachment: BridgeAttachment) {
    function(attachment.attachmentId)
}

private fun messageBubbleOnIndex2(function: (Int) -> Unit, i: Int) {
    function(i)
}

// Selection bar shown while chat messages are selected.
@Composable
fun ShapkaVybora(
    count: Int,
    otherName: String,
    uOboih: Boolean,
    onUOboih: (Boolean) -> Unit,
    notifSound: Boolean,
    notifBadge: Boolean,
    onBack: () -> Unit,
    onDelete: () -> Unit,
    onDeleteAll: () -> Unit
) {
    val t = rememberT()
    androidx.compose.foundation.layout.Row(
        modifier =
            Modifier.fillMaxWidth().padding(horizontal = SolsalixSpacing.screenPadding)
                .testTag("chat_selection_bar"),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
    ) {
        BackArrow(onClick = onBack, testTag = "chat_cancel_selection")
        Spacer(modifier = Modifier.width(12.dp))
        NotificationSignals(
            notifSound = notifSound,
            notifBadge = notifBadge,
            testTag = "header_notification"
        )
        androidx.compose.foundation.layout.FlowRow(
            modifier = Modifier.weight(1f),
            horizontalArrangement =
                Arrangement.spacedBy(12.dp, androidx.compose.ui.Alignment.End)
        ) {
            androidx.compose.material3.Text(
                text = "${t("chat.delete")} $count",
                modifier =
                    Modifier.clickable(onClick = onDelete)
                        .heightIn(min = 48.dp)
                        .wrapContentHeight()
                        .testTag("chat_delete_selected"),
                color = SolsalixColors.danger,
                fontSize = SolsalixTypo.body
            )
            androidx.compose.material3.Text(
                text = t("chat.delete_all"),
                modifier =
                    Modifier.clickable(onClick = onDeleteAll)
                        .heightIn(min = 48.dp)
                        .wrapContentHeight()
                        .testTag("chat_delete_all"),
                color = SolsalixColors.danger,
                fontSize = SolsalixTypo.body
            )
            androidx.compose.foundation.layout.Row(
                modifier =
                    Modifier.clickable(onClick = { onUOboih(!uOboih) })
                        .testTag("chat_delete_for_both"),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                androidx.compose.material3.Text(
                    text = if (uOboih) "\u2611" else "\u2610",
                    color = SolsalixColors.textPrimary,
                    fontSize = 18.sp
                )
                Spacer(modifier = Modifier.width(4.dp))
                androidx.compose.material3.Text(
                    text = t("chat.delete_for").replace("{name}", otherName),
                    modifier = Modifier.widthIn(max = 120.dp),
                    color = SolsalixColors.textPrimary,
                    fontSize = SolsalixTypo.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
