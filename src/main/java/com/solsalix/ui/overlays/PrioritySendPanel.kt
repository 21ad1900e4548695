/*
 * Renders a compose panel for a priority message: a header with a close mark, then either a
 * paused-send countdown or an editable area holding file chips above a text input, an optional
 * attachment-limit warning, and a bottom row with attach, cancel and send. The typed text lives in
 * local state seeded from draft, and every edit is reported through onSetDraft. The file list
 * belongs to the caller; the panel only reports index-based removals and renames through
 * onRemoveFile and onRenameFile. Whether blockedSeconds is non-null switches the panel between its
 * blocked and editable layouts, and the send button is enabled only when not blocked and there is
 * text or at least one file.
 */
package com.solsalix.ui.overlays

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.screens.imyaSMnogotochiem
import com.solsalix.ui.theme.SolsalixColors

/**
 * Panel «Priority send».
 */
@Composable
internal fun PrioritySendPanel(
    draft: String? = null,
    files: List<String> = emptyList(),
    attachLimitReached: Boolean = false,
    onRemoveFile: (Int) -> Unit = {},
    onRenameFile: (Int, String) -> Unit = { _, _ -> },
    blockedSeconds: ULong? = null,
    onSetDraft: (String) -> Unit,
    onSend: () -> Unit,
    onAttach: () -> Unit,
    onAttachSafe: (() -> Unit)? = null,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val t = rememberT()
    // remember has no key here, so draft only sets the starting text; if a later recomposition
    // passes a different draft, the field keeps what is already in input.
    var input by remember { mutableStateOf(draft ?: "") }
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Blocked depends only on blockedSeconds being non-null, so a value of zero still shows the
    // paused box and hides the attach controls.
    val blocked = blockedSeconds != null
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(SolsalixColors.background)
            .border(1.dp, SolsalixColors.border)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("priority_send_overlay"),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight of 1 makes the title take all spare width, which pushes the close mark to
            // the right edge.
            Text(
                t("chat.priority_compose_title"),
                color = SolsalixColors.danger,
                fontSize = 11.sp,
                modifier = Modifier
                    .weight(1f)
                    .testTag("priority_send_title"),
            )
            // The close mark calls onCancel, the same callback as the Cancel text in the bottom
            // row.
            Text(
                "✕",
                color = SolsalixColors.textSecondary,
                modifier = Modifier
                    .clickable(onClick = onCancel)
                    .testTag("priority_send_close"),
            )
        }
        Spacer(Modifier.height(4.dp))
        if (blocked) {
            // The countdown splits the seconds into minutes and seconds, each padded to two
            // digits: 125 gives 02:05. Minutes are not wrapped into hours, so 3600 gives 60:00.
            val total = blockedSeconds?.toLong() ?: 0L
            val mm = (total / 60).toString().padStart(2, '0')
            val ss = (total % 60).toString().padStart(2, '0')
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp)
                    .border(1.dp, SolsalixColors.border, RoundedCornerShape(6.dp))
                    .padding(8.dp)
                    .testTag("priority_send_blocked_field"),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(
                    "${t("chat.send_paused")} • $mm:$ss",
                    color = SolsalixColors.textSecondary,
                    fontSize = 14.sp,
                )
            }
        } else {
            // The field uses its own interaction source with no indication, so a tap anywhere
            // inside the bordered area shows no ripple. The tap moves focus to the text input and
            // asks the keyboard to show, even when the tap lands outside the input line.
            val fieldSource = remember { MutableInteractionSource() }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp, max = 220.dp)
                    .border(1.dp, SolsalixColors.border, RoundedCornerShape(6.dp))
                    .clickable(
                        interactionSource = fieldSource,
                        indication = null,
                        onClick = {
                            focus.requestFocus()
                            keyboard?.show()
                        },
                    )
                    .padding(8.dp)
                    .testTag("priority_compose_field"),
                verticalArrangement = Arrangement.Top,
            ) {
                // editingIdx is the index of the one file being renamed, or null when no file is
                // being renamed, and editValue holds that file's edited name. Both are remembered
                // inside the non-blocked branch, so switching to the blocked layout discards a
                // rename in progress.
                var editingIdx by remember { mutableStateOf<Int?>(null) }
                var editValue by remember { mutableStateOf("") }
                // The file chips are capped at 96dp and scroll, which leaves room for the text
                // input within the field's 220dp maximum.
                Column(
                    modifier = Modifier
                        .heightIn(max = 96.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                ) {
                    files.forEachIndexed { i, name ->
                        Row(
                            modifier = Modifier
                                .padding(bottom = 4.dp)
                                .border(1.dp, SolsalixColors.border, RoundedCornerShape(8.dp))
                                .padding(horizontal = 6.dp, vertical = 4.dp)
                                .testTag("priority_file_$i"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("📄", fontSize = 12.sp)
                            Spacer(Modifier.width(6.dp))
                            // Each chip shows either the name as returned by imyaSMnogotochiem or,
                            // for the file being edited, a single-line field bound to editValue.
                            if (editingIdx != i) {
                                Text(
                                    imyaSMnogotochiem(name),
                                    modifier = Modifier.weight(1f),
                                    color = SolsalixColors.textPrimary,
                                    fontSize = 12.sp,
                                    maxLines = 1,
                                    style = LocalTextStyle.current.copy(localeList = com.solsalix.ui.messageTextLocales()),
                                )
                            } else {
                                BasicTextField(
                                    value = editValue,
                                    onValueChange = { editValue = it },
                                    modifier = Modifier
                                        .weight(1f)
                                        .testTag("priority_file_${i}_name_input"),
                                    textStyle = TextStyle(
                                        color = SolsalixColors.textPrimary,
                                        fontSize = 12.sp,
                                        localeList = com.solsalix.ui.messageTextLocales(),
                                    ),
                                    singleLine = true,
                                )
                            }
                            Spacer(Modifier.width(6.dp))
                            Text(
                                if (editingIdx != i) "✎" else "✓",
                                fontSize = 18.sp,
                                modifier = Modifier
                                    .clickable {
                                        // The pencil enters edit mode for this chip and copies the
                                        // current name into editValue. The check mark commits the
                                        // trimmed value. onRenameFile is called only if that value
                                        // is non-empty and differs from the name: "  a.txt " on a
                                        // file named "a.txt" calls nothing. Edit mode closes
                                        // either way, so a blank value simply cancels the rename.
                                        if (editingIdx != i) {
                                            editingIdx = i
                                            editValue = name
                                        } else {
                                            val v = editValue.trim()
                                            if (v.isNotEmpty() && v != name) onRenameFile(i, v)
                                            editingIdx = null
                                        }
                                    }
                                    .padding(horizontal = 4.dp)
                                    .testTag("priority_file_${i}_edit"),
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                "✕",
                                color = SolsalixColors.danger,
                                fontSize = 14.sp,
                                modifier = Modifier
                                    .clickable {
                                        // Before the removal is reported, editingIdx is shifted so
                                        // it keeps pointing at the same file. If file 3 is being
                                        // edited and file 1 is removed, editing moves to index 2.
                                        // Removing a file after the edited one leaves the index
                                        // unchanged, and removing the edited file itself ends
                                        // editing.
                                        val e = editingIdx
                                        if (e == i) editingIdx = null
                                        else if (e != null && e > i) editingIdx = e - 1
                                        onRemoveFile(i)
                                    }
                                    .testTag("priority_file_${i}_remove"),
                            )
                        }
                    }
                }
                Box {
                    // The Box stacks the placeholder under the text field, and the placeholder
                    // appears only while input is empty.
                    if (input.isEmpty()) {
                        Text(
                            t("chat.input_placeholder"),
                            color = SolsalixColors.disabled,
                            fontSize = 14.sp,
                        )
                    }
                    // Each keystroke updates the local text, which drives the placeholder and
                    // canSend, and passes the new text to onSetDraft.
                    BasicTextField(
                        value = input,
                        onValueChange = {
                            input = it
                            onSetDraft(it)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focus)
                            .testTag("priority_send_input"),
                        textStyle = TextStyle(
                            color = SolsalixColors.textPrimary,
                            fontSize = 14.sp,
                            localeList = com.solsalix.ui.messageTextLocales(),
                        ),
                    )
                }
            }
        }
        // The limit warning depends only on attachLimitReached, so it also appears in the blocked
        // layout.
        if (attachLimitReached) {
            Text(
                t("chat.attachment_limit"),
                modifier = Modifier
                    .padding(top = 4.dp)
                    .testTag("priority_files_limit"),
                color = SolsalixColors.danger,
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Attaching is unavailable while blocked: both the paperclip and its trailing spacer
            // are left out.
            if (!blocked) {
                // attachMenuOpen controls whether the source-choice menu is expanded. It is
                // created only in the non-blocked branch, so it is forgotten whenever the panel
                // becomes blocked.
                var attachMenuOpen by remember { mutableStateOf(false) }
                Box {
                    Text(
                        "📎",
                        fontSize = 18.sp,
                        modifier = Modifier
                            .clickable {
                                // When onAttachSafe is supplied, the paperclip opens a menu
                                // offering the device or the safe as a source. Without it, the
                                // paperclip calls onAttach directly and the menu never opens.
                                if (onAttachSafe != null) {
                                    attachMenuOpen = true
                                } else {
                                    onAttach()
                                }
                            }
                            .testTag("priority_attach"),
                    )
                    DropdownMenu(
                        expanded = attachMenuOpen,
                        onDismissRequest = { attachMenuOpen = false },
                        containerColor = SolsalixColors.background,
                    ) {
                        // Choosing the device item closes the menu before calling onAttach.
                        DropdownMenuItem(
                            text = { Text(com.solsalix.ui.deviceItemLabel(t)) },
                            onClick = { attachMenuOpen = false; onAttach() },
                            modifier = Modifier.testTag("priority_from_device"),
                        )
                        // Choosing the safe item closes the menu and hides the keyboard before
                        // calling onAttachSafe.
                        DropdownMenuItem(
                            text = { Text(com.solsalix.ui.safeItemLabel(t)) },
                            onClick = {
                                attachMenuOpen = false
                                keyboard?.hide()
                                onAttachSafe?.invoke()
                            },
                            modifier = Modifier.testTag("priority_from_safe"),
                        )
                    }
                }
                Spacer(Modifier.width(16.dp))
            }
            // The weighted spacer pushes Cancel and the send button to the end of the row, whether
            // or not the paperclip is present.
            Spacer(Modifier.weight(1f))
            Text(
                t("common.cancel"),
                color = SolsalixColors.textSecondary,
                modifier = Modifier
                    .clickable(onClick = onCancel)
                    .testTag("priority_cancel_button"),
            )
            Spacer(Modifier.width(20.dp))
            // Whitespace alone does not count as text: "   " with no files gives false, while "
            // " with one file gives true.
            val canSend = !blocked && (input.isNotBlank() || files.isNotEmpty())
            // The background colour reflects canSend, and the clickable is disabled when canSend
            // is false, so onSend fires only when sending is allowed. onSend takes no arguments,
            // so the caller gets the text from its onSetDraft updates and the files from its own
            // list.
            Box(
                modifier = Modifier
                    .background(
                        if (canSend) SolsalixColors.danger
                        else SolsalixColors.disabled,
                        RoundedCornerShape(6.dp),
                    )
                    .clickable(enabled = canSend, onClick = onSend)
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .testTag("priority_send_button"),
            ) {
                // The arrow is drawn in the panel's background colour so it stands out against the
                // button fill.
                Text(
                    "▲",
                    color = SolsalixColors.background,
                    fontSize = 14.sp,
                )
            }
        }
    }
}
