package com.solsalix.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.messageTextLocales
import com.solsalix.ui.theme.SolsalixColors

import uniffi.solsalix_ffi.BridgeAttachment
import uniffi.solsalix_ffi.BridgeTransferState

// One attachment row inside a message bubble: file name (with inline rename),
// transfer state line with its action buttons, and the open-failed notice.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AttachmentRow(
    att: BridgeAttachment,
    fromSelf: Boolean,
    tag: String,
    openFailed: Boolean = false,
    onSave: () -> Unit,
    onToSafe: (() -> Unit)? = null,
    onOpenViewOnly: (() -> Unit)? = null,
    onOpen: () -> Unit = {},
    onCopy: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    onCancel: () -> Unit,
    onRequestAgain: () -> Unit,
    onRename: ((String) -> Unit)? = null,
    otmechen: Boolean? = null,
    onOtmetit: (() -> Unit)? = null,
    onVybratNeskolko: (() -> Unit)? = null,
    onNabor: (() -> Unit)? = null,
) {
    val t = rememberT()
    // Rename draft; dropped when the file name changes.
    var renameValue by remember(att.filename) { androidx.compose.runtime.mutableStateOf<androidx.compose.ui.text.input.TextFieldValue?>(null) }
    val renameFocus = remember { androidx.compose.ui.focus.FocusRequester() }
    val renaming = renameValue != null
    // Keyed on the boolean, so focus is requested once when renaming starts and not on every
    // keystroke. It runs after composition, when focusRequester is already attached to the field.
    androidx.compose.runtime.LaunchedEffect(renaming) { if (renameValue != null) renameFocus.requestFocus() }
    val bubbleScale = LocalBubbleScale.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = (4f / bubbleScale).dp)
            .border(1.dp, SolsalixColors.border, RoundedCornerShape(6.dp))
            .padding((6f / bubbleScale).dp, (6f / bubbleScale).dp, (6f / bubbleScale).dp, (2f / bubbleScale).dp)
            .testTag(tag),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = androidx.compose.ui.Alignment.Start,
    ) {
        // A local copy lets the delegated state be smart-cast to non-null inside the branch.
        val edit = renameValue
        // If onRename is null, the plain name is shown even while a draft exists.
        if (edit != null && onRename != null) {
            androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                androidx.compose.foundation.text.BasicTextField(
                    value = edit,
                    onValueChange = { renameValue = it },
                    singleLine = true,
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .border(1.dp, SolsalixColors.border, RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 2.dp)
                        .focusRequester(renameFocus)
                        .testTag("${tag}_name_input"),
                    textStyle = androidx.compose.ui.text.TextStyle(
                        color = SolsalixColors.textPrimary,
                        fontSize = 12.sp,
                        localeList = messageTextLocales(),
                    ),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    t("chat.attachment_name_edit_done"),
                    color = SolsalixColors.textPrimary, fontSize = 11.sp,
                    modifier = Modifier.clickable {
                        // The draft is trimmed. An empty or unchanged name is discarded without
                        // calling onRename.
                        val v = edit.text.trim()
                        if (v.isNotEmpty() && v != att.filename) onRename(v)
                        // Rename mode is left in every case, including when nothing was sent.
                        renameValue = null
                    }.testTag("${tag}_name_done"),
                )
            }
        } else {
            androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Text(
                    att.filename,
                    color = SolsalixColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                    style = LocalTextStyle.current.copy(localeList = messageTextLocales()),
                )
                // The pencil shows only when renaming is supported. Tapping it seeds the draft
                // from the current name.
                if (onRename != null) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "✎", color = SolsalixColors.textSecondary, fontSize = 12.sp,
                        modifier = Modifier.clickable { renameValue = androidx.compose.ui.text.input.TextFieldValue(att.filename, androidx.compose.ui.text.TextRange(att.filename.length)) }.testTag("${tag}_name_edit"),
                    )
                }
            }
        }
        // Integer percent, rounded down: 3 of 8 parts gives 300 / 8 = 37. A zero partsTotal yields
        // 0 instead of dividing by zero.
        val pct = if (att.partsTotal.toInt() > 0) att.partsDone.toInt() * 100 / att.partsTotal.toInt() else 0
        val sizeText = when (att.transfer) {
            BridgeTransferState.READY -> fmtSize(att.size, t)
            BridgeTransferState.DOWNLOADING -> "$pct%"
            BridgeTransferState.FAILED -> t("chat.attachment_failed")
            BridgeTransferState.CANCELLED -> t("chat.attachment_cancel")
            BridgeTransferState.UNAVAILABLE -> t("chat.attachment_unavailable")
            else -> "${fmtSize(att.size, t)} · $pct%"
        }
        // Open, copy, mark, save and the menu appear only in these three states. FAILED,
        // UNAVAILABLE and CANCELLED are excluded, so they never share a line with the
        // request-again button.
        val canOpen = att.transfer == BridgeTransferState.READY ||
            att.transfer == BridgeTransferState.COMMITTED ||
            att.transfer == BridgeTransferState.DESCRIPTOR_ACCEPTED_BY_RELAY
        // The status line uses the bubble's system density when one is provided.
        val bd = LocalBubbleSystemDensity.current ?: androidx.compose.ui.platform.LocalDensity.current
        // The menu flag lives outside the FlowRow, so its content can be recomposed without losing
        // it.
        var menuOpen by remember { androidx.compose.runtime.mutableStateOf(false) }
        // The density override covers only the status line. The name row and the open-failed
        // notice keep the outer density.
        androidx.compose.runtime.CompositionLocalProvider(androidx.compose.ui.platform.LocalDensity provides bd) {
            androidx.compose.foundation.layout.FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(sizeText, color = SolsalixColors.textSecondary, fontSize = 10.sp,
                    modifier = Modifier.alignByBaseline())
                // Action buttons sit on the same line as the size text, aligned to its baseline.
                val btnModifier = Modifier.alignByBaseline()
                // The minimum button height shrinks with bubbleScale. At a scale of 1.4 it is
                // 10.dp.
                val btnMinH = (14f / bubbleScale).dp
                if (canOpen) {
                    // When view-only open is supplied, it replaces the whole normal set: open,
                    // copy, mark, save and the menu.
                    if (onOpenViewOnly != null) {
                        TextButton(
                            contentPadding = PaddingValues(),
                            modifier = btnModifier.heightIn(min = btnMinH), onClick = onOpenViewOnly,
                        ) { Text("👁️", fontSize = 10.sp, color = SolsalixColors.textPrimary) }
                    } else {
                        TextButton(
                            contentPadding = PaddingValues(),
                            modifier = btnModifier.heightIn(min = btnMinH), onClick = onOpen,
                        ) { Text("↗", fontSize = 10.sp, color = SolsalixColors.textPrimary) }
                        val copy = onCopy
                        if (copy != null) {
                            TextButton(
                                contentPadding = PaddingValues(),
                                modifier = btnModifier.heightIn(min = btnMinH), onClick = copy,
                            ) { Text("📋", fontSize = 10.sp, color = SolsalixColors.textPrimary) }
                        }
                        // Marking is offered only on received files that are not marked yet.
                        val otmet = onOtmetit
                        // A null otmechen is treated as not marked.
                        if (otmet != null && !fromSelf && otmechen != true) {
                            TextButton(
                                contentPadding = PaddingValues(),
                                modifier = btnModifier.heightIn(min = btnMinH), onClick = otmet,
                            ) { Text(t("chat.sign_mark_label"), fontSize = 10.sp, color = SolsalixColors.textPrimary) }
                        }
                        TextButton(
                            contentPadding = PaddingValues(),
                            modifier = btnModifier.heightIn(min = btnMinH), onClick = onSave,
                        ) { Text(t("chat.attachment_save"), fontSize = 10.sp, color = SolsalixColors.textPrimary) }
                        // The menu button appears only when at least one entry would be listed, so
                        // the menu never opens empty.
                        if (onToSafe != null || onShare != null || onNabor != null || onVybratNeskolko != null) {
                            Box {
                                TextButton(
                                    contentPadding = PaddingValues(),
                                    modifier = btnModifier.heightIn(min = btnMinH),
                                    onClick = { menuOpen = true },
                                ) { Text("✎", fontSize = 10.sp, color = SolsalixColors.textPrimary) }
                                DropdownMenu(
                                    expanded = menuOpen,
                                    onDismissRequest = { menuOpen = false },
                                ) {
                                    val toSafe = onToSafe
                                    if (toSafe != null) {
                                        androidx.compose.material3.DropdownMenuItem(
                                            text = { Text(t("chat.attachment_to_safe")) },
                                            onClick = { menuOpen = false; toSafe() },
                                        )
                                    }
                                    val share = onShare
                                    if (share != null) {
                                        androidx.compose.material3.DropdownMenuItem(
                                            text = { Text(t("chat.attachment_share")) },
                                            onClick = { menuOpen = false; share() },
                                        )
                                    }
                                    val nabor = onNabor
                                    if (nabor != null) {
                                        androidx.compose.material3.DropdownMenuItem(
                                            text = { Text(t("chat.sign_xmsg_set")) },
                                            onClick = { menuOpen = false; nabor() },
                                        )
                                    }
                                    val podpis = onVybratNeskolko
                                    if (podpis != null) {
                                        androidx.compose.material3.DropdownMenuItem(
                                            text = { Text(t("chat.sign_xmsg_group")) },
                                            onClick = { menuOpen = false; podpis() },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // Retry is offered for terminal failure states regardless of which callbacks were
                // passed.
                when (att.transfer) {
                    BridgeTransferState.FAILED, BridgeTransferState.UNAVAILABLE,
                        BridgeTransferState.CANCELLED -> {
                        TextButton(
                            contentPadding = PaddingValues(),
                            modifier = btnModifier.heightIn(min = btnMinH),
                            onClick = onRequestAgain,
                        ) { Text(t("chat.attachment_request_again"), fontSize = 10.sp, color = SolsalixColors.textPrimary) }
                    }
                    else -> {}
                }
            }   // FlowRow
        }   // CompositionLocalProvider(LocalDensity provides bd)
        // The notice is driven only by the caller's flag. It is independent of the transfer state.
        if (openFailed) {
            Text(
                t("chat.attachment_open_failed"),
                color = SolsalixColors.danger,
                fontSize = 10.sp,
                modifier = Modifier.testTag("${tag}_open_failed"),
            )
        }
    }
}
