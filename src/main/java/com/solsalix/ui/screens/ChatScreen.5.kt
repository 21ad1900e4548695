package com.solsalix.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.ui.components.PolosaVydeleniya
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import uniffi.solsalix_ffi.BridgeDeliveryState
import uniffi.solsalix_ffi.BridgeDialogMessage

// Пузырь одного сообщения: строка звонка или исчезания, текст, вложения,
// отметка приоритета и строка статуса доставки.
@Composable
fun MessageBubble(
    index: Int,
    msg: BridgeDialogMessage,
    fontSizeSp: TextUnit,
    expanded: Boolean,
    selected: Boolean,
    onToggleExpand: (Int) -> Unit,
    onToggleSelect: (Int) -> Unit,
    onAcknowledgePriority: (Int) -> Unit,
    onSaveAttachment: (ByteArray, String, String) -> Unit,
    onShowAttachment: (ByteArray, String, String) -> Unit = { _, _, _ -> },
    onEditAttachment: ((ByteArray, String, String) -> Unit)? = null,
    onRetryAttachment: ((ByteArray, String, String) -> Unit)? = null,
    hooks: SafeChatHooks? = null,
    savedIds: Set<String> = emptySet(),
    onCancelAttachment: (ByteArray) -> Unit,
    onRequestAttachmentAgain: (ByteArray) -> Unit,
    priorityTag: String = "priority_incoming_marker",
    bubbleTagPrefix: String = "chat",
    onEditMessage: ((Int) -> Unit)? = null,
    onPrimaryAction: ((Int, Int, String) -> Unit)? = null,
) {
    val t = rememberT()
    // Уведомление об исчезающих сообщениях рисуется отдельной строкой.
    val vanishSecs = msg.vanishNoticeSecs
    // The vanish notice is checked before the call. A message carrying both is drawn only as the
    // vanish notice.
    if (vanishSecs != null) {
        StrokaIschezayushchih(index, vanishSecs, bubbleTagPrefix)
        return
    }
    // Звонок рисуется отдельной строкой, не пузырём.
    val call = msg.call
    if (call != null) {
        // Строка звонка умеет только переключать выбор.
        val onCallLongPress = remember(index, onToggleSelect) { { onToggleSelect(index) } }
        StrokaZvonka(
            index,
            msg.fromSelf,
            call,
            bubbleTagPrefix,
            selected,
            onCallLongPress,
        )
        return
    }
    // Keyed on the text and expanded, so it goes back to false whenever either changes.
    var clamped by remember(msg.text, expanded) { mutableStateOf(false) }

    val ctx = LocalContext.current
    val view = LocalView.current
    val copyLabel = t("chat.copy")
    val shareLabel = t("chat.share")
    val selectAllLabel = t("chat.select_all")
    val editLabel = if (msg.editable && onEditMessage != null) t("chat.edit") else null
    val toolbar =
        remember(view, copyLabel, shareLabel, selectAllLabel, editLabel, index) {
            PolosaVydeleniya(
                view,
                copyLabel,
                shareLabel,
                selectAllLabel,
                { tekst ->
                    val send =
                        Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, tekst)
                        }
                    // A chooser is shown on every share, and the null title leaves the caption to
                    // the system.
                    ctx.startActivity(Intent.createChooser(send, null))
                },
                editLabel,
                { onEditMessage?.invoke(index) },
            )
        }

    // Текст, содержащий имя файла одного из вложений, в тело не выводим — его показывает карточка.
    val hasInlineAttachment = msg.attachments.any { msg.text.contains(it.filename) }
    // The body is empty when the text is empty or mentions any attachment filename. In that case
    // no SelectionContainer is drawn and the custom toolbar goes unused.
    val body = if (msg.text.isNotEmpty() && !hasInlineAttachment) msg.text else ""
    // Входящее приоритетное сообщение, ещё не подтверждённое.
    val priorityAwaitingAck = msg.isPriority && !msg.fromSelf && !msg.acknowledged
    // The colour ignores direction. An outgoing priority message waiting for acknowledgement also
    // gets the danger border, though only incoming ones show the "!" mark and take the acknowledge
    // tap.
    val borderColor =
        when {
            msg.isPriority && !msg.acknowledged -> SolsalixColors.danger
            msg.isPriority && msg.acknowledged -> SolsalixColors.success
            else -> SolsalixColors.border
        }
    val borderWidth = if (msg.isPriority) 2.dp else 1.dp
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (msg.fromSelf) Arrangement.End else Arrangement.Start) {
        // The bubble takes at most 78% of the row, shrinks to its content, and hugs the sender's
        // side.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth(0.78f)
                    .wrapContentWidth(if (msg.fromSelf) Alignment.End else Alignment.Start)
                    .clip(RoundedCornerShape(8.dp))
                    .border(width = borderWidth, color = borderColor, shape = RoundedCornerShape(8.dp))
                    .background(if (selected) SolsalixColors.selection else SolsalixColors.background)
                    // Нажатие переключает выбор, а у ожидающего «!» — подтверждает его.
                    .clickable(onClick = {
                        if (priorityAwaitingAck) {
                            onAcknowledgePriority(index)
                        } else {
                            onToggleSelect(index)
                        }
                    })
                    .padding(horizontal = 8.dp, vertical = 6.dp)
                    .testTag("${bubbleTagPrefix}_bubble_$index"),
        ) {
            // Крупное «!» над текстом — только пока приоритетное не подтверждено.
            if (priorityAwaitingAck) {
                Box(
                    modifier = Modifier.padding(bottom = 4.dp).sizeIn(minWidth = 16.dp, minHeight = 16.dp)
                        .border(2.dp, Color(0xFFC0392B), RoundedCornerShape(2.dp)).testTag("${priorityTag}_$index"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("!", color = Color(0xFFC0392B), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            if (body.isNotEmpty()) {
                // The custom copy/share/select-all/edit toolbar applies only inside the text's
                // selection area.
                CompositionLocalProvider(LocalTextToolbar provides toolbar) {
                    SelectionContainer(modifier = Modifier.testTag("${bubbleTagPrefix}_bubble_text_$index")) {
                        Text(
                            text = body,
                            fontSize = fontSizeSp,
                        )
                    }
                }
            }
            val nabor = LocalNabor.current
            m@ for (unused in emptyList<Unit>()) break@m
            msg.attachments.forEachIndexed { attachmentIndex, attachment ->
                val chatHere = if (nabor != null && vynosimo(attachment)) nabor else null
                // chatOwned is set only while the set already has items. With an empty set, tap
                // and action are still offered for a vynosimo attachment, but the membership mark
                // and the overlay action are null.
                val chatOwned = if (chatHere != null && chatHere.items.isNotEmpty()) chatHere else null
                AttachmentRow(
                    attachment,
                    msg.fromSelf,
                    "chat_attachment_${index}_$attachmentIndex",
                    attachment.attachmentId.joinToString("") { "%02x".format(it) } in savedIds,
                    { onSaveAttachment(attachment.attachmentId, attachment.filename, attachment.mime) },
                    hooks?.let { h -> { h.onToSafe(attachment.attachmentId, attachment.filename) } },
                    hooks?.let { h -> { h.onOpenViewOnly(attachment.attachmentId, attachment.filename, attachment.mime) } },
                    { onShowAttachment(attachment.attachmentId, attachment.filename, attachment.mime) },
                    onEditAttachment?.let { f -> { f(attachment.attachmentId, attachment.filename, attachment.mime) } },
                    onRetryAttachment?.let { f -> { f(attachment.attachmentId, attachment.filename, attachment.mime) } },
                    { onCancelAttachment(attachment.attachmentId) },
                    { onRequestAttachmentAgain(attachment.attachmentId) },
                    null,
                    // Отметка набора — только когда в наборе уже что-то есть.
                    chatOwned?.has(attachment.attachmentId),
                    chatHere?.let { c -> { c.tap(attachment.attachmentId, attachment, msg) } },
                    chatHere?.let { c -> { c.action(attachment.attachmentId, attachment, msg) } },
                    chatOwned?.let { c -> { c.setOverlay(true) } },
                )
            }
            if (msg.fromSelf) {
                // This when is an expression over BridgeDeliveryState, so a new delivery state
                // will not compile until it gets a label here.
                val stateLabel =
                    when (msg.delivery) {
                        BridgeDeliveryState.SENDING -> t("chat.sending")
                        BridgeDeliveryState.PENDING ->
                            if (msg.isPriority) {
                                t("offline.priority_queued")
                            } else {
                                t("offline.message_queued")
                            }
                        BridgeDeliveryState.FAILED -> "!"
                        BridgeDeliveryState.RECEIVED -> "✓✓"
                        BridgeDeliveryState.SENT -> "✓"
                    }
                Row(modifier = Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    // When vremyaSoobshcheniya returns null, the time is left out and only the
                    // delivery state is shown.
                    vremyaSoobshcheniya(msg.sentAtUnix)?.let { sentAt ->
                        Text(
                            text = sentAt,
                            color = SolsalixColors.textSecondary,
                            fontSize = 10.sp,
                            modifier = Modifier.padding(end = 4.dp).testTag("${bubbleTagPrefix}_time_$index"),
                        )
                    }
                    Text(
                        text = stateLabel,
                        color = if (msg.delivery == BridgeDeliveryState.FAILED) SolsalixColors.danger else SolsalixColors.textSecondary,
                        fontSize = 10.sp,
                        modifier = Modifier.testTag("chat_delivery_$index"),
                    )
                }
            } else {
                vremyaSoobshcheniya(msg.sentAtUnix)?.let { sentAt ->
                    Text(
                        text = sentAt,
                        color = SolsalixColors.textSecondary,
                        fontSize = 10.sp,
                        modifier = Modifier.align(Alignment.End).testTag("${bubbleTagPrefix}_time_$index"),
                    )
                }
            }
            // Для подтверждённого приоритетного сообщения показываем время подтверждения.
            if (msg.isPriority && msg.acknowledged) {
                // Shown only if an acknowledgement time can be formatted. The "{time}" placeholder
                // in the translated string is replaced with it.
                vremyaSoobshcheniya(msg.acknowledgedAtUnix)?.let { ackAt ->
                    Text(
                        text = t("chat.priority_read_at").replace("{time}", ackAt),
                        color = SolsalixColors.textSecondary,
                        fontSize = 10.sp,
                        modifier = Modifier.align(Alignment.End).testTag("${bubbleTagPrefix}_read_at_$index"),
                    )
                }
            }
            // The arrow appears only when the text is clamped or already expanded, and it points
            // up while expanded.
            if (clamped || expanded) {
                Text(
                    text = if (expanded) "⌃" else "⌄",
                    color = SolsalixColors.textSecondary,
                    fontSize = 14.sp,
                    modifier =
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .clickable(onClick = { onToggleExpand(index) })
                            .testTag("chat_expand_toggle_$index"),
                )
            }
        }
    }
}
