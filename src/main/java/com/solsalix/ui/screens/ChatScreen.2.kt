package com.solsalix.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

private fun readText(s: MutableState<String>): String = s.value
private fun readFieldValue(s: MutableState<TextFieldValue>): TextFieldValue = s.value
private fun readAttachments(s: MutableState<List<PickedFile>>): List<PickedFile> = s.value
private fun readSelectedIndex(s: MutableState<Int?>): Int? = s.value
private fun readPendingId(s: MutableState<ULong?>): ULong? = s.value
private fun readNotice(s: MutableState<String>): String = s.value
private fun readTooLong(s: MutableState<Boolean>): Boolean = s.value
private fun setTooLong(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readMenuOpen(s: MutableState<Boolean>): Boolean = s.value
private fun setMenuOpen(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readDraftText(s: MutableState<String>): String = s.value

// Открытая панель сначала закрывается; действие выполняется, только когда она закрыта.
private fun onGuardedClick(onClick: () -> Unit, sheetVisible: MutableState<Boolean>) {
    if (readSheetVisible(sheetVisible)) setSheetVisible(sheetVisible, false) else onClick()
}

private fun onAttachmentsPicked(
    context: Context,
    attachments: MutableState<List<PickedFile>>,
    notice: MutableState<String>,
    draftKey: MutableState<String>,
    uris: List<Uri>,
) {
    // An empty pick changes nothing and shows no notice.
    if (uris.isEmpty()) return
    val current = readAttachments(attachments).size
    // The whole batch is refused if the total would pass 10. With 8 attached, picking 3 adds none
    // of them.
    if (current + uris.size > 10) {
        setNotice(notice, "chat.attachment_limit")
        return
    }
    Vybrannoe.add(context, readDraftText(draftKey), uris)
}
internal fun readBubbleSize(s: MutableIntState): Int = s.intValue
private fun readCounter(s: MutableIntState): Int = s.intValue
private fun readExpanded(s: MutableState<Boolean>): Boolean = s.value
private fun setExpanded(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readSheetVisible(s: MutableState<Boolean>): Boolean = s.value
private fun setSheetVisible(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun clearPendingAndDraft(
    onChanged: (String) -> Unit,
    pendingId: MutableState<ULong?>,
    draft: MutableState<String>,
) {
    // This leaves edit mode and tells the listener that the draft is now empty.
    setPendingId(pendingId, null)
    setText(draft, "")
    onChanged("")
}

private fun replaceAttachmentText(
    index: Int,
    attachments: MutableState<List<PickedFile>>,
    file: PickedFile,
    newText: String,
) {
    val l = readAttachments(attachments).toMutableList()
    // The index must be inside the list, or this throws.
    l[index] = file.copy(displayName = newText)
    setAttachments(attachments, l)
}

private fun toggleSelection(i: Int, selected: MutableState<Int?>) {
    val cur = readSelectedIndex(selected)
    // Tapping the selected item again clears the selection.
    setSelectedIndex(selected, if (cur == i) null else i)
}

private fun removeAttachment(
    index: Int,
    attachments: MutableState<List<PickedFile>>,
    selected: MutableState<Int?>,
) {
    val l = readAttachments(attachments).toMutableList()
    // removeAt throws for an index outside the list.
    l.removeAt(index)
    setAttachments(attachments, l)
    // The selection is cleared only when it pointed at the removed item.
    if (readSelectedIndex(selected) == index) setSelectedIndex(selected, null)
}

// Текст длиннее 24000 байт в UTF-8 не принимается, только отмечается.
private fun onDraftChanged(
    onValueChange: (String) -> Unit,
    tooLong: MutableState<Boolean>,
    fieldValue: MutableState<TextFieldValue>,
    draft: MutableState<String>,
    v: TextFieldValue,
) {
    val text = v.text
    // The limit counts UTF-8 bytes, not characters. A Cyrillic letter takes 2 bytes, so about
    // 12000 of them already reach 24000.
    val bytes = text.toByteArray(Charsets.UTF_8).size
    // An over-limit edit is dropped. The field, the draft and onValueChange keep the previous
    // text, and only the flag is raised.
    if (bytes > 24000) setTooLong(tooLong, true)
    else {
        setTooLong(tooLong, false)
        setFieldValue(fieldValue, v)
        setText(draft, text)
        onValueChange(text)
    }
}

private fun onSend(
    onPendingEdit: (ULong, String) -> Unit,
    onDraftCleared: (String) -> Unit,
    onAttachmentsSend: (List<PickedFile>) -> Unit,
    onSend: (String) -> Unit,
    pendingId: MutableState<ULong?>,
    text: MutableState<String>,
    attachments: MutableState<List<PickedFile>>,
    counter: MutableIntState,
    selected: MutableState<Int?>,
) {
    // A pending edit comes before attachments and plain text. Blank edited text only cancels the
    // edit and never reaches onPendingEdit.
    if (readPendingId(pendingId) != null) {
        val edited = readText(text).trim()
        if (edited.isNotEmpty()) onPendingEdit(readPendingId(pendingId)!!, edited)
        setPendingId(pendingId, null)
        setText(text, "")
        onDraftCleared("")
        return
    }
    if (readAttachments(attachments).isNotEmpty()) {
        // The counter rises once per send, whatever the number of attachments.
        setCounter(counter, readCounter(counter) + 1)
        // Подпись вложения — его displayName без пробелов по краям.
        // Пустая подпись → имя файла.
        val signed = readAttachments(attachments).map { f ->
            val caption = f.displayName.trim()
            f.copy(displayName = caption.ifEmpty { f.name })
        }
        onAttachmentsSend(signed)
        // State is reset only after onAttachmentsSend has the signed copy, so the callback never
        // sees an empty list.
        setAttachments(attachments, emptyList())
        setSelectedIndex(selected, null)
        setText(text, "")
        onDraftCleared("")
        return
    }
    // Blank text is not sent, and the draft is left as it is.
    val trimmed = readText(text).trim()
    if (trimmed.isNotEmpty()) {
        setCounter(counter, readCounter(counter) + 1)
        onSend(trimmed)
        setText(text, "")
    }
}

private fun increaseBubble(context: Context, key: String, bubbleSize: MutableIntState) {
    // The size stays within 12 to 28, so increasing at 28 stays 28. The clamped value is what gets
    // saved.
    setBubbleSize(bubbleSize, (readBubbleSize(bubbleSize) + 1).coerceAtMost(28))
    BubbleSize.save(context, key, readBubbleSize(bubbleSize))
}

private fun decreaseBubble(context: Context, key: String, bubbleSize: MutableIntState) {
    setBubbleSize(bubbleSize, (readBubbleSize(bubbleSize) - 1).coerceAtLeast(12))
    BubbleSize.save(context, key, readBubbleSize(bubbleSize))
}

private fun hideSheet(onDismiss: () -> Unit, sheetVisible: MutableState<Boolean>) {
    // The sheet is marked hidden before the caller is notified.
    setSheetVisible(sheetVisible, false)
    onDismiss()
}

private fun notifyExpanded(onExpandedChange: (Boolean) -> Unit, expanded: MutableState<Boolean>) {
    onExpandedChange(readExpanded(expanded))
}

private fun androidx.compose.foundation.lazy.LazyListScope.chatItems(
    ordered: List<Message>,
    keyOffset: Int,
    bubbleSize: MutableIntState,
    hostReads: List<HostRead>,
    ga4Hashes: List<ByteArray>,
    onOpenChatUrl: (String) -> Unit,
    onCopyText: (String) -> Unit,
    onOpenAttachment: (String) -> Unit,
    onReply: (Message, Int, Int) -> Unit,
    onForward: (Message, Int, Int) -> Unit,
    onEditPending: (ULong, String, Int) -> Unit,
    onDeleteMessage: (Message, Int, Boolean) -> Unit,
    ids: SafeChatHooks,
    expanded: Set<String>,
    onToggleExpand: (String) -> Unit,
    onSimilarUrls: (String) -> Unit,
    pendingId: MutableState<ULong?>,
    draft: MutableState<String>,
    focusManager: SoftwareKeyboardController?,
    menuItems: (Message, Int, Int) -> List<MenuItem>,
    requester: FocusRequester,
) {
    // Ключ элемента — его индекс, сдвинутый на keyOffset.
    items(ordered.size, key = { keyOffset + it }) { i ->
        val msg = ordered[i]
        // Text scales by (14 + boost) / 14. A boost of 2 gives 16/14, about 1.14, and a boost of 0
        // leaves the system scale unchanged.
        CompositionLocalProvider(
            androidx.compose.ui.platform.LocalDensity provides
                androidx.compose.ui.unit.Density(
                    density = LocalDensity.current.density,
                    fontScale = (14f + BubbleSize.fontBoost(readBubbleSize(bubbleSize))) / 14f,
                )
        ) {
            // Кому принадлежит группа (автор первой в массиве).
            val hostTag = if (i == 0) {
                // Only the first item gets a host tag, and only if the hash is exactly 16 bytes.
                // It becomes 32 lowercase hex characters. Masking with 0xFF keeps negative bytes
                // at two digits, so byte -1 gives "ff".
                msg.accountKeyHash
                    .takeIf { it.size == 16 }
                    ?.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
            } else null
            // Only failed messages can be edited, and their timestamp serves as the pending id.
            // Delete reports whether the message had failed.
            MessageBubble(
                message = msg,
                onOpenChatUrl = onOpenChatUrl,
                onCopyText = onCopyText,
                onOpenAttachment = onOpenAttachment,
                onReply = { onReply(msg, i, bubbleSize.intValue) },
                onForward = { onForward(msg, i, bubbleSize.intValue) },
                onEdit = if (msg.state == StatusFailed) {
                    { onEditPending(msg.timestamp.toULong(), msg.content, i) }
                } else {
                    null
                },
                onDelete = { onDeleteMessage(msg, i, msg.state == StatusFailed) },
                expanded = msg.key in expanded,
                onToggleExpand = { onToggleExpand(msg.key) },
                onUrlClick = { url ->
                    // «Найти похожие» или обычное открытие ссылки.
                    when (url) {
                        "eMapChat://similar" -> ids.cipherId(msg)?.let { onSimilarUrls(it) }
                        "eMapChat://tofu-repin" -> onOpenAttachment("eMapChat://tofu-repin")
                        // Обозреватель: с msg_id — сразу на этом сообщении.
                        "eMapChat://browser" -> {
                            val id = msg.msgId
                            // Without msgId the browser opens at its default position.
                            if (id != null) {
                                onOpenAttachment(
                                    "eMapChat://browser?m=${id.toHex()}&doc=open"
                                )
                            } else {
                                onOpenAttachment("eMapChat://browser")
                            }
                        }
                        else -> onOpenChatUrl(url)
                    }
                },
                ga4Hashes = ga4Hashes,
                hostRead = hostTag?.let { pub ->
                    hostReads.firstOrNull { it.pubHex == pub }
                },
                hostPublicKey = hostTag,
                menuItems = menuItems(msg, i, bubbleSize.intValue),
                editKey = pendingId.value,
                editText = draft.value,
                onEditTextChange = { draft.value = it },
                onEditSend = {
                    pendingId.value?.let { editId ->
                        val t = draft.value.trim()
                        // As in onSend, a blank edit is dropped, while edit mode is left and the
                        // keyboard hidden either way.
                        if (t.isNotEmpty()) onEditPending(editId, t, i)
                        pendingId.value = null
                        draft.value = ""
                        focusManager?.hide()
                    }
                },
                onEditCancel = {
                    pendingId.value = null
                    draft.value = ""
                    focusManager?.hide()
                },
                focusRequester = requester,
            )
        }
    }
}
