/*
 * Draws a one-to-one chat screen in Jetpack Compose: a header or selection bar, a message feed, a
 * composer with picked files, and delete confirmation cards. ChatScreen keeps per-chat composer
 * state in MutableState holders keyed on chatKey, and passes those holders to small private
 * helpers that read and write them, such as onSend, onDraftChanged and removeAttachment. The feed
 * goes from the messages list through chatItems into MessageBubble, which draws a vanish notice
 * line, a call line or a bubble with text and AttachmentRow entries. LentaUNiza, VidnoDo and
 * DochitatVverh watch the shared LazyListState to keep the feed at the bottom, report seen
 * messages and ask for older ones.
 */
package com.solsalix.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.solsalix.ui.ResumedEffect
import com.solsalix.ui.components.BackArrow
import com.solsalix.ui.components.NotificationSignals
import com.solsalix.ui.components.PolosaVydeleniya
import com.solsalix.ui.i18n.LocalLocale
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.messageTextLocales
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixSpacing
import com.solsalix.ui.theme.SolsalixTypo
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.ULong
import kotlin.math.min
import kotlin.text.Regex
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import uniffi.solsalix_ffi.BridgeAttachment
import uniffi.solsalix_ffi.BridgeCallLine
import uniffi.solsalix_ffi.BridgeCallOutcome
import uniffi.solsalix_ffi.BridgeDeliveryState
import uniffi.solsalix_ffi.BridgeDialogMessage
import uniffi.solsalix_ffi.BridgeTransferState

/**
 * Together these prefixes form names like the one imyaKopiiSeyfa builds and pometkaImeni parses:
 * IZ_SEYFA first, then TOLKO_PROSMOTR only for a view-only copy.
 */
private const val IZ_SEYFA = "safe-" // префикс имени копии из сейфа
private const val PERESYLKA = "fwd-" // префикс копии для пересылки
private const val TOLKO_PROSMOTR = "vo-" // префикс копии только для просмотра
/**
 * Caps the scrolling column of picked-file rows in the composer; once the rows are taller, they
 * scroll inside the input box instead of pushing it higher.
 */
val PICKED_MAX_VYSOTA = 180.dp // максимум высоты плитки выбранного файла
/**
 * Used as maxLines while a bubble is collapsed; MessageBubble sets its clamped flag from
 * hasVisualOverflow and shows the expand arrow only when the text went past this count.
 */
private const val COLLAPSE_LINES = 5 // строк до сворачивания длинного сообщения чата

// Без material-icons-extended — минимально нужная иконка: «−» для уменьшения шрифта.
internal val FontStepRemoveIcon: ImageVector = ImageVector.Builder(
    name = "Filled.Remove", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f, autoMirror = false
).addPath(pathData = PathBuilder().apply { moveTo(19f, 13f); horizontalLineTo(5f); verticalLineToRelative(-2f); horizontalLineToRelative(14f); verticalLineToRelative(2f); close() }.nodes,
    pathFillType = DefaultFillType, fill = SolidColor(Color.Black), fillAlpha = 1f, strokeAlpha = 1f,
    strokeLineWidth = 1f, strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Bevel, strokeLineMiter = 1f).build()

// Начало строки со схемой адреса («scheme:»).
private val VID_ADRESA = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:")

/** Длительность как ММ:СС, ЧЧ:ММ:СС или ДД:ЧЧ:ММ, до дней включительно. */
fun fmtBlock(secs: Long): String {
    // Splits secs into whole days, hours within the day, minutes within the hour and seconds; e.g.
    // 90061 gives d=1, h=1, m=1, s=1, and 3725 gives d=0, h=1, m=2, s=5.
    val d = secs / 86400; val h = secs % 86400 / 3600; val m = secs % 3600 / 60; val s = secs % 60
    // Pads to at least two digits; a value of 100 or more, such as 123 days, prints in full.
    fun z(n: Long) = n.toString().padStart(2, '0')
    // The largest nonzero unit picks the format, and seconds are dropped once days appear: 90061
    // gives 01:01:01 as days, hours and minutes, 3725 gives 01:02:05, 59 gives 00:59, and 0 gives
    // 00:00.
    return when {
        d > 0 -> "${z(d)}:${z(h)}:${z(m)}" // ДД:ЧЧ:ММ
        h > 0 -> "${z(h)}:${z(m)}:${z(s)}" // ЧЧ:ММ:СС
        else -> "${z(m)}:${z(s)}" // ММ:СС
    }
}

/** Размер файла коротко: 341.8 MB. */
fun fmtSize(bytes: Long, t: (String) -> String): String = when {
    // Units step by powers of 1000, not 1024. Locale.ROOT makes the decimal separator a dot
    // whatever the device language, and the unit word comes from the translation key; e.g.
    // 341_800_000 bytes gives "341.8 " plus the MB label, and 999 bytes gives "999 " plus the byte
    // label.
    bytes >= 1_000_000_000 -> "%.1f ".format(Locale.ROOT, bytes / 1e9) + t("chat.size_unit_gb")
    bytes >= 1_000_000 -> "%.1f ".format(Locale.ROOT, bytes / 1e6) + t("chat.size_unit_mb")
    bytes >= 1_000 -> "%.1f ".format(Locale.ROOT, bytes / 1e3) + t("chat.size_unit_kb")
    else -> "$bytes ${t("chat.size_unit_b")}"
}

/** Префикс имени файла из сейфа — содержит ПОМЕТКУ: safe-[vo-]<пометка>-ИМЯ. */
fun imyaKopiiSeyfa(mark: Pometka, viewOnly: Boolean): String {
    // The view-only part is inserted only when viewOnly is true, between the source prefix and the
    // mark.
    val vo = if (viewOnly) TOLKO_PROSMOTR else ""
    // The mark is written as its enum name in lower case with Locale.ROOT, then a dash; e.g. a
    // mark named RISKY with viewOnly gives safe-vo-risky-, and without it safe-risky-. The result
    // ends in that dash.
    return IZ_SEYFA + vo + mark.name.lowercase(Locale.ROOT) + "-"
}

/** Пометка из префикса имени saved-файла (safe-risky-doc.pdf → RISKY). По умолч. AS_IS, если префикса нет. */
fun pometkaImeni(imya: String): Pometka {
    // A name without the source prefix never carries a mark, so it gets AS_IS right away.
    if (!imya.startsWith(IZ_SEYFA)) return Pometka.AS_IS
    // Strips the source prefix and an optional view-only prefix, then keeps the text up to the
    // next dash; with no dash left, substringBefore returns the whole rest. Example:
    // safe-vo-risky-doc.pdf gives rest risky.
    val rest = imya.removePrefix(IZ_SEYFA).removePrefix(TOLKO_PROSMOTR).substringBefore('-')
    // Compares against each enum name in lower case, so only lowercase text matches; e.g. risky
    // matches RISKY, while safe-doc.pdf gives rest doc.pdf, matches nothing and falls back to
    // AS_IS.
    return Pometka.values().firstOrNull { it.name.lowercase(Locale.ROOT) == rest } ?: Pometka.AS_IS
}

/** Плашка пометки под иконкой файла. Локализовано (Pometka.key); цвет: вторичный для CLEAN, иначе danger. */
@Composable
fun PometkaFaila(f: PickedFile, tag: String) {
    val t = rememberT()
    // The if-expression binds to the whole right side of the plus, so the view-only label is
    // appended after a middle dot only when f.viewOnly is set; otherwise only the translated mark
    // shows.
    val text = t(f.pometka.key) + if (f.viewOnly) " · " + t("safe.view_only") else ""
    Text(text, fontSize = 10.sp, modifier = Modifier.testTag(tag), maxLines = 1,
        color = if (f.pometka == Pometka.CLEAN) SolsalixColors.textSecondary else SolsalixColors.danger)
}

/**
 * Fills the {bytes} and {chars} placeholders with 24000 and 12000, grouped by the ru-RU locale's
 * thousands separator; 24000 is the same byte count that onDraftChanged checks.
 */
fun withLimits(template: String): String =
    template.replace("{bytes}", String.format(Locale("ru", "RU"), "%,d", 24_000))
        .replace("{chars}", String.format(Locale("ru", "RU"), "%,d", 12_000))

/** Длинное имя файла → «начало…хвост.расширение». Короткие — как есть. */
internal fun imyaSMnogotochiem(name: String): String {
    // Names of 28 characters or fewer come back unchanged. A longer name is cut to exactly 28
    // characters, the ellipsis included.
    val limit = 28
    if (name.length <= limit) return name
    // dot > 0 keeps a name whose only dot is its first character from being split as if it had an
    // extension.
    val dot = name.lastIndexOf('.')
    // расширение-хвост (если короткое); иначе просто последние 8 символов
    val tail = if (dot > 0 && name.length - dot <= 13) name.substring(dot - 4) else name.takeLast(8)
    // The tail is at most 17 characters, so the head keeps at least 10; for the example above, 28
    // - 1 - 8 = 19 gives quarterly_financial…inal.pdf.
    val headLen = limit - 1 - tail.length // 1 = место под «…»
    return name.take(headLen) + "…" + tail
}

/**
 * These read and write wrappers only get or set .value (or .intValue on an int state), so the
 * helpers below take the state holders themselves and always see the current value when they run.
 */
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
private fun setText(s: MutableState<String>, v: String) { s.value = v }
private fun setNotice(s: MutableState<String>, v: String) { s.value = v }
private fun setFieldValue(s: MutableState<TextFieldValue>, v: TextFieldValue) { s.value = v }
private fun setPendingId(s: MutableState<ULong?>, v: ULong?) { s.value = v }
private fun setAttachments(s: MutableState<List<PickedFile>>, v: List<PickedFile>) { s.value = v }
private fun setSelectedIndex(s: MutableState<Int?>, v: Int?) { s.value = v }
private fun setCounter(s: MutableIntState, v: Int) { s.intValue = v }
private fun setBubbleSize(s: MutableIntState, v: Int) { s.intValue = v }

// Открытая панель сначала закрывается; действие выполняется, только когда она закрыта.
private fun onGuardedClick(onClick: () -> Unit, sheetVisible: MutableState<Boolean>) {
    // So the first tap on send while the attach menu is open only closes the menu; nothing is sent
    // until a second tap.
    if (readSheetVisible(sheetVisible)) setSheetVisible(sheetVisible, false) else onClick()
}

/**
 * Takes the device picker's result. A pick is accepted whole or refused whole: if the picked count
 * plus the new Uris would exceed PREDEL_NABORA, only the limit notice is set and none of the files
 * is added.
 */
private fun onAttachmentsPicked(
    context: Context,
    attachments: MutableState<List<PickedFile>>,
    notice: MutableState<String>,
    draftKey: MutableState<String>,
    uris: List<Uri>,
) {
    // An empty list, as the picker returns when it is dismissed, changes nothing and sets no
    // notice.
    if (uris.isEmpty()) return
    val current = readAttachments(attachments).size
    if (current + uris.size > PREDEL_NABORA) {
        setNotice(notice, "chat.attachment_limit")
        return
    }
    // Files still being copied count too, so the composer can refuse what this check let by.
    Vybrannoe.add(context, readDraftText(draftKey), uris).refusalKey?.let { setNotice(notice, it) }
}
internal fun readBubbleSize(s: MutableIntState): Int = s.intValue
private fun readCounter(s: MutableIntState): Int = s.intValue
private fun readExpanded(s: MutableState<Boolean>): Boolean = s.value
private fun setExpanded(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readSheetVisible(s: MutableState<Boolean>): Boolean = s.value
private fun setSheetVisible(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/**
 * Cancels an edit in progress: clearing pendingId turns Send back into a normal send and hides the
 * editing bar, and the empty text also goes to onChanged (the screen's onDraftChange).
 */
private fun clearPendingAndDraft(
    onChanged: (String) -> Unit,
    pendingId: MutableState<ULong?>,
    draft: MutableState<String>,
) {
    setPendingId(pendingId, null)
    setText(draft, "")
    onChanged("")
}

/**
 * file is the item captured when the row was drawn. Writing a new list makes the state holder see
 * a changed value. The caption is stored untrimmed here, and onSend trims it when sending.
 */
private fun replaceAttachmentText(
    index: Int,
    attachments: MutableState<List<PickedFile>>,
    file: PickedFile,
    newText: String,
) {
    val l = readAttachments(attachments).toMutableList()
    l[index] = file.copy(displayName = newText)
    setAttachments(attachments, l)
}

/**
 * Only one caption field can be open at a time: tapping the open row's mark again closes it
 * (null), and tapping another row's mark moves the field there.
 */
private fun toggleSelection(i: Int, selected: MutableState<Int?>) {
    val cur = readSelectedIndex(selected)
    setSelectedIndex(selected, if (cur == i) null else i)
}

private fun removeAttachment(
    index: Int,
    attachments: MutableState<List<PickedFile>>,
    selected: MutableState<Int?>,
) {
    // Example: three files with the selection at 2; removing index 0 moves the selection to 1 so
    // it stays on the same file, removing 2 clears it, and removing a later index leaves it
    // unchanged.
    val l = readAttachments(attachments).toMutableList()
    l.removeAt(index)
    setAttachments(attachments, l)
    // The selection is cleared when it pointed at the removed item, and follows an item below it.
    if (readSelectedIndex(selected) == index) setSelectedIndex(selected, null)
    else readSelectedIndex(selected)?.let { if (it > index) setSelectedIndex(selected, it - 1) }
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
    // Counts UTF-8 bytes, not characters: 12000 Cyrillic letters at two bytes each reach exactly
    // 24000 and are still accepted, while 24001 ASCII characters are refused.
    val bytes = text.toByteArray(Charsets.UTF_8).size
    // On refusal fieldValue, the draft and the caller keep the previous text, so the keystroke
    // never shows. The flag makes the input box taller and shows the size message under the field.
    if (bytes > 24000) setTooLong(tooLong, true)
    else {
        // An accepted change first clears the flag, then updates the field value with its
        // selection, the plain draft text and the caller, in that order.
        setTooLong(tooLong, false)
        setFieldValue(fieldValue, v)
        setText(draft, text)
        onValueChange(text)
    }
}

/**
 * Shared by the send and priority buttons, which differ only in the callbacks they pass. Three
 * cases are tried in order, and the first that applies ends the call: an edit in progress, then
 * picked files, then plain text.
 */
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
    // An edit in progress wins even when files are picked. Blank edited text is dropped without
    // calling onPendingEdit, but the edit state and the draft are cleared anyway.
    if (readPendingId(pendingId) != null) {
        val edited = readText(text).trim()
        if (edited.isNotEmpty()) onPendingEdit(readPendingId(pendingId)!!, edited)
        setPendingId(pendingId, null)
        setText(text, "")
        onDraftCleared("")
        return
    }
    if (readAttachments(attachments).isNotEmpty()) {
        // Every own send raises counter; LentaUNiza gets it as ownSendRevision and jumps to the
        // bottom even when the user had scrolled up.
        setCounter(counter, readCounter(counter) + 1)
        // Подпись вложения — его displayName без пробелов по краям.
        // Пустая подпись → имя файла.
        val signed = readAttachments(attachments).map { f ->
            val caption = f.displayName.trim()
            // Example: a file named report.pdf whose caption was edited down to spaces goes out
            // with displayName report.pdf; a caption such as "  Q3 " goes out as Q3.
            f.copy(displayName = caption.ifEmpty { f.name })
        }
        // Files go out before the typed text, and both happen in the same tap.
        onAttachmentsSend(signed)
        // Text typed beside the files goes out after them as its own message.
        readText(text).trim().takeIf { it.isNotEmpty() }?.let(onSend)
        // Clearing the list empties this chat's picked set and closes any open caption field, so
        // the composer starts empty after sending.
        setAttachments(attachments, emptyList())
        setSelectedIndex(selected, null)
        setText(text, "")
        onDraftCleared("")
        return
    }
    // Plain text: a blank or whitespace-only draft sends nothing, and the draft and counter stay
    // as they are.
    val trimmed = readText(text).trim()
    // Only the trimmed text is sent; e.g. "  hi \n" goes out as hi, and the field is emptied
    // afterwards.
    if (trimmed.isNotEmpty()) {
        setCounter(counter, readCounter(counter) + 1)
        onSend(trimmed)
        setText(text, "")
        onDraftCleared("")
    }
}

private fun increaseBubble(context: Context, key: String, bubbleSize: MutableIntState) {
    // Raises the per-chat size by one, never past 28, and stores the new value for this chat key
    // with BubbleSize.save; the input and bubble fonts read it through BubbleSize.fontBoost.
    setBubbleSize(bubbleSize, (readBubbleSize(bubbleSize) + 1).coerceAtMost(28))
    BubbleSize.save(context, key, readBubbleSize(bubbleSize))
}

private fun decreaseBubble(context: Context, key: String, bubbleSize: MutableIntState) {
    // Lowers the size by one, never below 12; tapping at 12 saves 12 again and nothing changes on
    // screen.
    setBubbleSize(bubbleSize, (readBubbleSize(bubbleSize) - 1).coerceAtLeast(12))
    BubbleSize.save(context, key, readBubbleSize(bubbleSize))
}

/**
 * Hides the attach menu before onDismiss runs, so the picker or the safe opens with the menu
 * already closed.
 */
private fun hideSheet(onDismiss: () -> Unit, sheetVisible: MutableState<Boolean>) {
    setSheetVisible(sheetVisible, false)
    onDismiss()
}

private fun notifyExpanded(onExpandedChange: (Boolean) -> Unit, expanded: MutableState<Boolean>) {
    onExpandedChange(readExpanded(expanded))
}

/**
 * Adds one lazy item per message, so lazy item positions and message positions in ordered match
 * one to one; VidnoDo relies on this when it maps visible item indices back to messages. Each item
 * draws an optional day capsule, the bubble under a scaled density, and a 6.dp gap.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.chatItems(
    ordered: List<BridgeDialogMessage>,
    keyOffset: Int,
    bubbleSize: MutableIntState,
    expanded: List<Int>,
    selection: List<Int>,
    onToggleExpand: (Int) -> Unit,
    onToggleSelect: (Int) -> Unit,
    onAcknowledgePriority: (Int) -> Unit,
    onSaveAttachment: (ByteArray, String, String) -> Unit,
    onOpenAttachment: (ByteArray, String, String) -> Unit,
    onCopyAttachment: (ByteArray, String, String) -> Unit,
    onShareAttachment: (ByteArray, String, String) -> Unit,
    hooks: SafeChatHooks?,
    openFailedIds: Set<String>,
    onCancelAttachment: (ByteArray) -> Unit,
    onRequestAttachmentAgain: (ByteArray) -> Unit,
    onRenameSentAttachment: (Int, Int, String) -> Unit,
    pendingId: MutableState<ULong?>,
    draft: MutableState<String>,
    requester: FocusRequester,
) {
    // Ключ элемента — его индекс, сдвинутый на keyOffset: its place in the whole dialog, the index
    // every action takes.
    items(ordered.size, key = { keyOffset + it }) { i ->
        val msg = ordered[i]
        // Draws nothing unless this is the first message of its day in ordered; it only compares
        // with the row above in this list.
        PlashkaDnya(ordered, i, "chat")
        // Text scales by (14 + boost) / 14 on top of the system font scale. A boost of 2 gives
        // 16/14, about 1.14, and a boost of 0 leaves the system scale unchanged.
        val d = LocalDensity.current
        // Only fontScale is changed and density stays as it is, so dp paddings keep their size
        // while sp text grows with the per-chat font step.
        CompositionLocalProvider(
            LocalDensity provides
                androidx.compose.ui.unit.Density(
                    density = d.density,
                    fontScale = d.fontScale * (14f + BubbleSize.fontBoost(readBubbleSize(bubbleSize))) / 14f,
                )
        ) {
            // The bubble gets the dialog-wide index keyOffset + i, and expanded and selection are
            // tested against that same index, so those lists must hold dialog-wide indices too.
            MessageBubble(
                keyOffset + i,
                msg,
                14.sp,
                (keyOffset + i) in expanded,
                (keyOffset + i) in selection,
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
                onEditMessage = { at ->
                    // Editing starts from the message's text, in the input, and Send then edits it.
                    ordered.getOrNull(at - keyOffset)?.let { m ->
                        pendingId.value = m.clientTxnId
                        // Callbacks pass the dialog-wide index, so keyOffset is subtracted to find
                        // the row, and an index outside this list does nothing. Setting draft
                        // makes ChatScreen see that fieldValue no longer matches and rebuild it
                        // with the cursor after the message text.
                        draft.value = m.text
                        // Focus goes to the composer input, which is the field the shared
                        // requester is attached to.
                        requester.requestFocus()
                    }
                },
                onPrimaryAction = onRenameSentAttachment,
            )
        }
        Spacer(Modifier.height(6.dp))
    }
}

/*
 * The one-to-one chat (BridgeScreen.CHAT): header (or selection header), the feed, the picked-file
 * strip, the editing bar, the input with its size limit, priority and send controls, font size
 * steps and the delete confirmation cards. Message indices in every callback count from the start
 * of the whole dialog ([firstIndex] + row), as the core's actions take them.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatScreen(
    otherName: String,
    messages: List<BridgeDialogMessage>,
    firstIndex: Int,
    chatExpanded: List<Int>,
    chatSelection: List<Int>,
    confirmingDelete: Boolean,
    chatKey: String,
    initialDraft: String?,
    vanishSecs: UInt,
    onBack: () -> Unit,
    onSendMessage: (String) -> Unit,
    onDraftChange: (String) -> Unit,
    onToggleExpand: (Int) -> Unit,
    onToggleSelect: (Int) -> Unit,
    onCancelSelection: () -> Unit,
    onRequestDelete: () -> Unit,
    onConfirmDelete: (Boolean) -> Unit,
    onDeleteAll: () -> Unit,
    onSetVanish: (UInt) -> Unit,
    onAcknowledgePriority: (Int) -> Unit,
    onSeenUpTo: (ULong) -> Unit,
    onCancelAttachment: (ByteArray) -> Unit,
    onRequestAttachmentAgain: (ByteArray) -> Unit,
    onSaveAttachment: (ByteArray, String, String) -> Unit,
    onOpenAttachment: (ByteArray, String, String) -> Unit,
    onCopyAttachment: (ByteArray, String, String) -> Unit,
    onShareAttachment: (ByteArray, String, String) -> Unit,
    onEditMessage: (index: Int, txn: ULong, text: String) -> Unit,
    onRenameSentAttachment: (Int, Int, String) -> Unit,
    onSendFiles: (List<PickedFile>, priority: Boolean) -> Unit,
    onSendPriority: (String) -> Unit,
    onAttachFromSafe: (() -> Unit)? = null,
    hooks: SafeChatHooks? = null,
    openFailedIds: Set<String> = emptySet(),
    sendPausedSecs: ULong? = null,
    priorityPausedSecs: ULong? = null,
    onStartVoiceCall: () -> Unit = {},
    onLongTapPeer: () -> Unit = {},
    onReadUp: () -> Unit = {},
    soundSignal: Boolean = false,
    vibrationSignal: Boolean = false,
) {
    val t = rememberT()
    val context = LocalContext.current
    // Everything typed belongs to this chat: a new chat key starts from its own stored draft.
    val draft = remember(chatKey) { mutableStateOf(initialDraft ?: "") }
    // The field starts with the cursor after the draft's last character. initialDraft is read only
    // when chatKey changes; a later change to it does not reset the field of the same chat.
    val fieldValue = remember(chatKey) { mutableStateOf(TextFieldValue(draft.value, TextRange(draft.value.length))) }
    // Holds the clientTxnId of the message being edited. While it is non-null, Send edits instead
    // of sending, the editing bar shows and the priority button is disabled.
    val pendingId = remember(chatKey) { mutableStateOf<ULong?>(null) }
    val tooLong = remember(chatKey) { mutableStateOf(false) }
    // Holds a translation key, not text; an empty string means no notice, and t() turns the key
    // into text when it is drawn.
    val notice = remember(chatKey) { mutableStateOf("") }
    // Index of the picked file whose caption field is open, or null when no caption is being
    // edited.
    val selected = remember(chatKey) { mutableStateOf<Int?>(null) }
    // Counts own sends and is passed to LentaUNiza as ownSendRevision, so each send forces the
    // feed to the bottom.
    val counter = remember(chatKey) { mutableIntStateOf(0) }
    // Drives the attach DropdownMenu; the send buttons and the back handler close it before doing
    // anything else.
    val sheetVisible = remember(chatKey) { mutableStateOf(false) }
    // The picked files live in Vybrannoe: they survive the composer, the chat and the process.
    val attachments = remember(chatKey) {
        // attach runs before state each time chatKey changes, and the returned state holder is
        // this chat's picked list, which the composer reads and writes directly.
        Vybrannoe.attach(context)
        Vybrannoe.state(chatKey)
    }
    // Starts from the stored size for chatKey; increaseBubble and decreaseBubble write the new
    // value back under the same key.
    val bubbleSize = remember(chatKey) { mutableIntStateOf(BubbleSize.load(context, chatKey)) }
    // The picker's result lands in the chat that launched it.
    val draftKey = rememberSaveable { mutableStateOf("") }
    // rememberSaveable keeps draftKey across activity recreation, which can happen while the
    // picker activity is in front. The result callback gets the chosen Uris, or an empty list when
    // the picker is dismissed.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        onAttachmentsPicked(context, attachments, notice, draftKey, uris)
    }
    // One requester is shared by the input field, the tap on the input box and message editing in
    // chatItems, so all of them focus the same field.
    val requester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Provided below as LocalNabor; MessageBubble reads it to offer set actions on attachments in
    // this chat.
    val nabor = remember(chatKey) { Nabory.dlya(chatKey) }
    val listState = rememberLazyListState()
    // Any selected message switches the header to the selection bar, enables the tap-to-cancel on
    // the feed and turns on the back handler.
    val selecting = chatSelection.isNotEmpty()
    // The mutual toggle from the selection bar; the delete card gets it as mutual and passes it to
    // onConfirmDelete.
    var uOboih by remember(chatKey) { mutableStateOf(false) }
    // Opens the delete-all card; the card is drawn only while selecting as well.
    var deleteAllConfirming by remember(chatKey) { mutableStateOf(false) }

    // A forward waiting for another chat is put into this chat's picked set when it fits; if it
    // would pass the limit, the limit notice is shown instead.
    PrinyatPeresylku(chatKey) { setNotice(notice, "chat.attachment_limit") }
    // Transient notices clear themselves after five seconds.
    LaunchedEffect(notice.value) {
        // The effect is keyed on the notice value, so a new notice restarts the five-second timer,
        // and an empty notice ends the effect with no delay.
        if (readNotice(notice).isNotEmpty()) {
            delay(5000L)
            setNotice(notice, "")
        }
    }
    // Leaving selection mode resets the mutual toggle and the delete-all card, so the next
    // selection starts unchecked with no card open.
    LaunchedEffect(selecting) {
        if (!selecting) {
            uOboih = false
            deleteAllConfirming = false
        }
    }
    // Back first closes the delete-all card, then cancels the selection; an open attach menu
    // closes before either.
    BackHandler(selecting || readSheetVisible(sheetVisible)) {
        // The handler is enabled only while selecting or while the attach menu is open; at other
        // times it does not take the back press.
        when {
            readSheetVisible(sheetVisible) -> hideSheet({}, sheetVisible)
            deleteAllConfirming -> deleteAllConfirming = false
            else -> onCancelSelection()
        }
    }

    // The newest message time and the font size are keys too, so a new message or a font step
    // keeps the feed at the bottom when it was already there.
    LentaUNiza(listState, messages.size, readCounter(counter), messages.lastOrNull()?.sentAtUnix, readBubbleSize(bubbleSize))
    // Reports the newest unread incoming message that has become visible.
    VidnoDo(listState, messages, onSeenUpTo)
    // Asks for older messages when the user scrolls to the top and firstIndex shows that earlier
    // rows exist.
    DochitatVverh(listState, firstIndex, onReadUp)

    CompositionLocalProvider(LocalNabor provides nabor) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().background(SolsalixColors.background)) {
                if (selecting) {
                    // While messages are selected the selection bar replaces the header; its
                    // delete-all action only opens the confirmation card and deletes nothing yet.
                    ShapkaVybora(
                        chatSelection.size,
                        otherName,
                        uOboih,
                        { uOboih = it },
                        soundSignal,
                        vibrationSignal,
                        onCancelSelection,
                        onRequestDelete,
                        { deleteAllConfirming = true },
                    )
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = SolsalixSpacing.screenPadding),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BackArrow({ onBack() }, "chat_back")
                        Spacer(Modifier.width(12.dp))
                        // A long press on the name calls onLongTapPeer; the empty onClick means a
                        // short tap does nothing.
                        Text(
                            text = otherName,
                            modifier = Modifier
                                .weight(1f)
                                .combinedClickable(onClick = {}, onLongClick = onLongTapPeer)
                                .testTag("chat_peer_name"),
                            color = SolsalixColors.textPrimary,
                            fontSize = SolsalixTypo.body,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        NotificationSignals(soundSignal, vibrationSignal, "header_notification")
                        Box(
                            modifier = Modifier.size(48.dp).clickable(onClick = onStartVoiceCall).testTag("chat_voice_call"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Default.Call, contentDescription = null, modifier = Modifier.size(20.dp), tint = SolsalixColors.success)
                        }
                        // The three-dot menu shows and sets the vanish timer for this chat.
                        MenyuTriTochki(vanishSecs, onSetVanish)
                    }
                }
                HorizontalDivider(thickness = 1.dp, color = SolsalixColors.border)
                // The tap handler is enabled only while selecting, so a tap on the feed then
                // cancels the selection, and indication = null shows no ripple. Arrangement.Bottom
                // keeps a short conversation next to the composer instead of at the top.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            enabled = selecting,
                        ) { onCancelSelection() }
                        .testTag("chat_messages"),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Bottom,
                ) {
                    // firstIndex is passed as keyOffset, which turns row positions into
                    // dialog-wide indices for every callback.
                    chatItems(
                        messages, firstIndex, bubbleSize, chatExpanded, chatSelection, onToggleExpand, onToggleSelect,
                        onAcknowledgePriority, onSaveAttachment, onOpenAttachment, onCopyAttachment, onShareAttachment,
                        hooks, openFailedIds, onCancelAttachment, onRequestAttachmentAgain, onRenameSentAttachment,
                        pendingId, draft, requester,
                    )
                }
                NaborVChate()
                HorizontalDivider(thickness = 1.dp, color = SolsalixColors.border)
                // imePadding lifts the whole composer row above the on-screen keyboard.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(8.dp).imePadding(),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // While sending is paused the attach button and its spacer are left out
                    // entirely, and the input box shows the pause countdown instead of the field.
                    if (sendPausedSecs == null) {
                        Box {
                            Box(
                                modifier = Modifier
                                    .size(44.dp)
                                    .clip(RoundedCornerShape(6.dp))
                                    .border(1.dp, SolsalixColors.border, RoundedCornerShape(6.dp))
                                    .clickable {
                                        // With a safe to pick from, the clip asks where from;
                                        // otherwise it opens the device picker at once.
                                        if (onAttachFromSafe != null) {
                                            setSheetVisible(sheetVisible, true)
                                        } else {
                                            draftKey.value = chatKey
                                            launcher.launch(arrayOf("*/*"))
                                        }
                                    }
                                    .testTag("chat_attach"),
                                contentAlignment = Alignment.Center,
                            ) { Text("\uD83D\uDCCE", fontSize = 18.sp) }
                            // The menu shares the Box with the attach button, so it opens next to
                            // it; dismissing it only hides it and starts nothing.
                            DropdownMenu(
                                expanded = readSheetVisible(sheetVisible),
                                onDismissRequest = { hideSheet({}, sheetVisible) },
                            ) {
                                DropdownMenuItem(
                                    text = { Text(com.solsalix.ui.deviceItemLabel(t)) },
                                    onClick = {
                                        hideSheet({
                                            draftKey.value = chatKey
                                            launcher.launch(arrayOf("*/*"))
                                        }, sheetVisible)
                                    },
                                    modifier = Modifier.testTag("chat_attach_device"),
                                )
                                DropdownMenuItem(
                                    text = { Text(com.solsalix.ui.safeItemLabel(t)) },
                                    onClick = {
                                        hideSheet({
                                            // The keyboard is hidden before control goes to
                                            // onAttachFromSafe.
                                            keyboard?.hide()
                                            onAttachFromSafe?.invoke()
                                        }, sheetVisible)
                                    },
                                    modifier = Modifier.testTag("chat_attach_safe"),
                                )
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                    }
                    // The box grows to at least 140.dp while the size message shows, and never
                    // past 220.dp. A tap anywhere in it focuses the input and asks for the
                    // keyboard; the tap is disabled while sending is paused.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = if (readTooLong(tooLong)) 140.dp else 44.dp, max = 220.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .border(1.dp, SolsalixColors.border, RoundedCornerShape(6.dp))
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                enabled = sendPausedSecs == null,
                            ) {
                                requester.requestFocus()
                                keyboard?.show()
                            }
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                    ) {
                        // While paused, the remaining pause is shown with fmtBlock; e.g. 3725
                        // seconds shows as 01:02:05.
                        if (sendPausedSecs != null) {
                            Text(
                                text = t("chat.send_paused") + " \u2022 " + fmtBlock(sendPausedSecs.toLong()),
                                modifier = Modifier.testTag("chat_blocked_field"),
                                color = SolsalixColors.disabled,
                                fontSize = SolsalixTypo.input,
                            )
                        } else {
                            Column {
                                // The notice is drawn above the picked files in the danger colour,
                                // for five seconds.
                                if (readNotice(notice).isNotEmpty()) {
                                    Text(t(readNotice(notice)), color = SolsalixColors.danger, fontSize = 12.sp, modifier = Modifier.testTag("chat_notice"))
                                }
                                // Picked files scroll inside a column capped at PICKED_MAX_VYSOTA.
                                Column(Modifier.heightIn(max = PICKED_MAX_VYSOTA).verticalScroll(rememberScrollState())) {
                                    readAttachments(attachments).forEachIndexed { index, file ->
                                        Row(
                                            modifier = Modifier
                                                .padding(vertical = 2.dp)
                                                .border(1.dp, SolsalixColors.border, RoundedCornerShape(8.dp))
                                                .padding(horizontal = 6.dp, vertical = 4.dp)
                                                .testTag("chat_picked_$index"),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            Text("\uD83D\uDCC4", fontSize = 12.sp)
                                            Spacer(Modifier.width(6.dp))
                                            Column(Modifier.weight(1f)) {
                                                // Only the selected row shows an editable caption,
                                                // and each keystroke writes into the picked list
                                                // through replaceAttachmentText.
                                                if (readSelectedIndex(selected) == index) {
                                                    BasicTextField(
                                                        value = file.displayName,
                                                        onValueChange = { name -> replaceAttachmentText(index, attachments, file, name) },
                                                        modifier = Modifier.fillMaxWidth().testTag("chat_picked_${index}_name_input"),
                                                        textStyle = TextStyle(color = SolsalixColors.textPrimary, fontSize = 12.sp, localeList = messageTextLocales()),
                                                    )
                                                } else {
                                                    // Rows not being edited show the caption shortened
                                                    // by imyaSMnogotochiem.
                                                    Text(
                                                        text = imyaSMnogotochiem(file.displayName),
                                                        color = SolsalixColors.textPrimary,
                                                        fontSize = 12.sp,
                                                        maxLines = 1,
                                                        style = LocalTextStyle.current.copy(localeList = messageTextLocales()),
                                                    )
                                                }
                                                PometkaFaila(file, "chat_picked_${index}_mark")
                                            }
                                            Spacer(Modifier.width(6.dp))
                                            Text(fmtSize(file.size, t), color = SolsalixColors.textSecondary, fontSize = 10.sp)
                                            Spacer(Modifier.width(6.dp))
                                            // The mark toggles which row's caption field is open,
                                            // and its glyph changes for the open row.
                                            Text(
                                                text = if (readSelectedIndex(selected) == index) "\u2713" else "\u270e",
                                                modifier = Modifier.clickable { toggleSelection(index, selected) }.testTag("chat_picked_${index}_edit"),
                                                fontSize = 18.sp,
                                            )
                                            Spacer(Modifier.width(6.dp))
                                            // Removes the row and keeps the open caption field on
                                            // the same file, as removeAttachment adjusts the
                                            // selection.
                                            Text(
                                                text = "\u2715",
                                                modifier = Modifier.clickable { removeAttachment(index, attachments, selected) }.testTag("chat_picked_${index}_remove"),
                                                color = SolsalixColors.danger,
                                                fontSize = 12.sp,
                                            )
                                        }
                                    }
                                }
                                // The warning shows when any picked file has skrepkaBezOchistki
                                // set and a name that starts with the same text as IZ_SEYFA.
                                if (readAttachments(attachments).any { it.skrepkaBezOchistki && it.name.startsWith("safe-") }) {
                                    Text(t("safe.clip_not_cleaned"), modifier = Modifier.testTag("chat_clip_not_cleaned"), color = SolsalixColors.danger, fontSize = 10.sp)
                                }
                                // The editing bar shows only while an edit is pending; its cross
                                // cancels the edit and empties the draft.
                                readPendingId(pendingId)?.let {
                                    Row(modifier = Modifier.padding(bottom = 2.dp).testTag("chat_editing_bar"), verticalAlignment = Alignment.CenterVertically) {
                                        Text(t("chat.editing"), color = SolsalixColors.textSecondary, fontSize = 12.sp)
                                        Spacer(Modifier.width(8.dp))
                                        Text(
                                            text = "\u2715",
                                            modifier = Modifier.clickable { clearPendingAndDraft(onDraftChange, pendingId, draft) }.testTag("chat_editing_cancel"),
                                            color = SolsalixColors.textSecondary,
                                            fontSize = 12.sp,
                                        )
                                    }
                                }
                                Box {
                                    // The placeholder sits in the same Box under the field and
                                    // shows only while the draft is empty.
                                    if (readText(draft).isEmpty()) {
                                        Text(t("chat.input_placeholder"), color = SolsalixColors.disabled, fontSize = 12.sp)
                                    }
                                    // Keep the field in step when the draft is changed from outside the field.
                                    if (readFieldValue(fieldValue).text != readText(draft)) {
                                        // This runs before the field is drawn, after chatItems
                                        // starts an edit or after clearPendingAndDraft or onSend
                                        // empties the draft. The cursor goes to the end, e.g. to
                                        // 12 for a 12-character message.
                                        setFieldValue(fieldValue, TextFieldValue(readText(draft), TextRange(readText(draft).length)))
                                    }
                                    // Every change goes through onDraftChanged, which can refuse
                                    // it. The field shows fieldValue, so a refused change never
                                    // appears.
                                    BasicTextField(
                                        value = readFieldValue(fieldValue),
                                        onValueChange = { v -> onDraftChanged(onDraftChange, tooLong, fieldValue, draft, v) },
                                        modifier = Modifier.fillMaxWidth().focusRequester(requester).testTag("chat_input"),
                                        textStyle = TextStyle(
                                            color = SolsalixColors.textPrimary,
                                            fontSize = (14 + BubbleSize.fontBoost(readBubbleSize(bubbleSize))).sp,
                                            localeList = messageTextLocales(),
                                            lineHeight = 1.35.em,
                                        ),
                                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                                    )
                                    // The message is built with withLimits, so its numbers are the
                                    // same 24000 bytes that onDraftChanged checks.
                                    if (readTooLong(tooLong)) {
                                        Text(
                                            text = withLimits(t("chat.size_exceeded")) + "\n" + t("chat.size_expansion_note"),
                                            color = SolsalixColors.danger,
                                            fontSize = 11.sp,
                                            modifier = Modifier.testTag("chat_size_exceeded"),
                                        )
                                    }
                                }
                            }
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    // Priority send needs text or a file, no priority pause, no send pause and no
                    // edit in progress, so an edit can only be finished with the plain send
                    // button.
                    val canSendPriority = (readText(draft).isNotBlank() || readAttachments(attachments).isNotEmpty()) &&
                        priorityPausedSecs == null && sendPausedSecs == null && readPendingId(pendingId) == null
                    // While priority sending is paused, the border and the mark turn grey and the
                    // button stays disabled.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .border(1.dp, if (priorityPausedSecs == null) SolsalixColors.danger else SolsalixColors.disabled, RoundedCornerShape(4.dp))
                            .clickable(enabled = canSendPriority) {
                                // Passes a no-op edit handler, since this button is disabled
                                // during an edit; files go out with priority true and text through
                                // onSendPriority.
                                onGuardedClick({
                                    onSend(
                                        { _, _ -> },
                                        onDraftChange,
                                        { files -> onSendFiles(files, true) },
                                        onSendPriority,
                                        pendingId, draft, attachments, counter, selected,
                                    )
                                }, sheetVisible)
                            }
                            .testTag("chat_priority_send"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("!", color = if (priorityPausedSecs == null) SolsalixColors.danger else SolsalixColors.disabled, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(8.dp))
                    // && binds tighter than ||, so the button is enabled when there is non-blank
                    // text or a file and sending is not paused; e.g. a blank draft with one file
                    // gives !(false || false) = true.
                    val canSend = !(readText(draft).isBlank() && readAttachments(attachments).isEmpty() || sendPausedSecs != null)
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (canSend) SolsalixColors.success else SolsalixColors.disabled)
                            .clickable(enabled = canSend) {
                                onGuardedClick({
                                    onSend(
                                        { txn, text ->
                                            val row = messages.indexOfFirst { it.clientTxnId == txn }
                                            // The pending id is looked up in the loaded messages
                                            // and the row turned into a dialog-wide index. When it
                                            // is not found (row -1), no edit is sent, but onSend
                                            // still clears the edit state and the draft.
                                            if (row >= 0) onEditMessage(firstIndex + row, txn, text)
                                        },
                                        onDraftChange,
                                        { files -> onSendFiles(files, false) },
                                        onSendMessage,
                                        pendingId, draft, attachments, counter, selected,
                                    )
                                }, sheetVisible)
                            }
                            .testTag("chat_send_button"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("\u25b2", color = SolsalixColors.background, fontSize = 18.sp)
                    }
                    Spacer(Modifier.width(8.dp))
                    // Plus and minus step the per-chat font size between 12 and 28 through
                    // increaseBubble and decreaseBubble.
                    Column {
                        Box(
                            modifier = Modifier
                                .size(22.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(SolsalixColors.background)
                                .border(1.dp, SolsalixColors.border, RoundedCornerShape(4.dp))
                                .clickable { increaseBubble(context, chatKey, bubbleSize) }
                                .testTag("chat_font_inc"),
                            contentAlignment = Alignment.Center,
                        ) {
                            // requiredSize lets the 24.dp icon extend past the 22.dp box instead
                            // of shrinking to fit it.
                            Icon(Icons.Filled.Add, contentDescription = "+", modifier = Modifier.requiredSize(24.dp), tint = SolsalixColors.textPrimary)
                        }
                        Box(
                            modifier = Modifier
                                .size(22.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(SolsalixColors.background)
                                .border(1.dp, SolsalixColors.border, RoundedCornerShape(4.dp))
                                .clickable { decreaseBubble(context, chatKey, bubbleSize) }
                                .testTag("chat_font_dec"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(FontStepRemoveIcon, contentDescription = "\u2212", modifier = Modifier.requiredSize(24.dp), tint = SolsalixColors.textPrimary)
                        }
                    }
                }
            }
            // The delete-all card comes first and only while selecting; otherwise
            // confirmingDelete, from the caller, shows the card for the selected messages.
            if (deleteAllConfirming && selecting) {
                KartochkaUdaleniya(
                    chatSelection.size,
                    otherName,
                    false,
                    { deleteAllConfirming = false },
                    true,
                    {
                        deleteAllConfirming = false
                        onDeleteAll()
                    },
                )
            } else if (confirmingDelete) {
                // Cancelling this card cancels the whole selection, and confirming passes the
                // current mutual toggle.
                KartochkaUdaleniya(
                    chatSelection.size,
                    otherName,
                    uOboih,
                    onCancelSelection,
                    onConfirm = { onConfirmDelete(uOboih) },
                )
            }
        }
    }
}

/**
 * A set forwarded from another chat ([Nabory.peresylka]) lands in [chatKey]'s composer once that
 * chat opens; [onLimit] when it would pass ten files there (the forward then stays pending).
 */
@Composable
internal fun PrinyatPeresylku(chatKey: String, onLimit: () -> Unit) {
    // The pending forward is read here and used as an effect key, so the effect runs again
    // whenever a later composition reads a different forward.
    val p = Nabory.peresylka
    LaunchedEffect(chatKey, p) {
        // Nothing happens when there is no forward, or when the forward's key equals this chatKey.
        if (p == null || p.key == chatKey) return@LaunchedEffect
        // Three results: true clears the pending forward, false reports the limit and leaves the
        // forward pending, and null leaves it as it is with no notice.
        when (Vybrannoe.polozhit(chatKey, p.files)) {
            true -> Nabory.peresylka = null
            false -> onLimit()
            null -> Unit
        }
    }
}

/**
 * Keeps the feed at its newest item while the user is at the bottom. uNiza starts true and changes
 * only when a scroll ends; drop(1) skips the first value the flow emits at start. Any key change
 * scrolls to the last item if uNiza holds, and a new ownSendRevision sets uNiza first, so an own
 * send always jumps to the bottom.
 */
@Composable
fun LentaUNiza(
    listState: LazyListState,
    count: Int,
    ownSendRevision: Int = 0,
    sentAtUnix: ULong? = null,
    marker: Int = 12,
) {
    var uNiza by remember { mutableStateOf(true) }
    var seenOwnSend by remember { mutableIntStateOf(ownSendRevision) }
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }
            .drop(1)
            .collect { scrolling ->
                if (!scrolling) {
                    // canScrollForward is false when the list is at its end, so uNiza records
                    // whether the user stopped at the bottom.
                    uNiza = !listState.canScrollForward
                }
            }
    }
    // Viewport height is a key so a change in height re-runs the scroll to the bottom.
    val height = listState.layoutInfo.viewportSize.height
    LaunchedEffect(count, height, ownSendRevision, sentAtUnix, marker) {
        // The revision differs from the last seen value only after an own send, e.g. 3 then 4, and
        // is then recorded so later runs do not force the jump again.
        if (seenOwnSend != ownSendRevision) {
            uNiza = true
            seenOwnSend = ownSendRevision
        }
        // count - 1 would be -1 for an empty list, so nothing scrolls then.
        if (count > 0 && uNiza) {
            // Int.MAX_VALUE as the offset scrolls as far into the last item as the list allows, so
            // its end shows even when it is taller than the viewport.
            listState.scrollToItem(count - 1, Int.MAX_VALUE)
        }
    }
}

/**
 * Reports the newest unread peer message that became visible in the viewport.
 *
 * A row counts as visible once its top lies above the viewport end by at least
 * 32.dp, or by its own height if that is smaller. Tracking only runs inside
 * [ResumedEffect].
 */
@Composable
internal fun VidnoDo(
    listState: LazyListState,
    messages: List<BridgeDialogMessage>,
    onSeenUpto: (ULong) -> Unit,
) {
    // rememberUpdatedState lets the long-running flow see the newest list and callback without
    // restarting on every recomposition.
    val currentMessages by rememberUpdatedState(messages)
    val currentOnSeenUpto by rememberUpdatedState(onSeenUpto)
    // 32.dp in pixels at the current density, the least part of a row that must be inside the
    // viewport.
    val palec = with(LocalDensity.current) { 32.dp.roundToPx() }
    ResumedEffect(listState) {
        snapshotFlow {
            val layout = listState.layoutInfo
            // Example: viewport end 2000 px and palec 84 px; a 60 px row counts when its top is
            // above 1940, a 300 px row when its top is above 1916. Visible item indices are used
            // directly as message positions, since chatItems adds one item per message.
            val viewportEnd = layout.viewportEndOffset
            layout.visibleItemsInfo
                .filter { item -> item.offset < viewportEnd - min(palec, item.size) }
                .mapNotNull { currentMessages.getOrNull(it.index) }
                .filter { !it.fromSelf && !it.isRead }
                .maxOfOrNull { it.sentAtUnix }
        }.collect { upto ->
            if (upto != null) {
                // snapshotFlow emits only when the value changes, so the same time is not reported
                // twice in a row; null, meaning no unread incoming message is visible, reports
                // nothing.
                currentOnSeenUpto(upto)
            }
        }
    }
}

/** Вызов onReachTop при достижении верха ленты (только во время прокрутки пользователем). */
@Composable
fun DochitatVverh(
    listState: LazyListState,
    firstIndex: Int,
    onReachTop: () -> Unit
) {
    // derivedStateOf turns the two list reads into one boolean, so the effect restarts only when
    // that boolean flips.
    val naVerhu by remember {
        derivedStateOf {
            listState.firstVisibleItemIndex == 0 && listState.isScrollInProgress
        }
    }
    LaunchedEffect(naVerhu, firstIndex) {
        // firstIndex > 0 means rows before the loaded ones exist; at 0 the dialog's start is
        // loaded and nothing is asked for. Because firstIndex is a key, a scroll that is still
        // held at the top asks again after older rows arrive.
        if (naVerhu && firstIndex > 0) onReachTop()
    }
}

/** HH:mm или null для 0. */
fun vremyaSoobshcheniya(sentAtUnix: ULong): String? {
    // 0 means no time, so callers draw no time for it.
    if (sentAtUnix == 0UL) return null
    // 24-hour time in the device's default zone; e.g. 3600 in a UTC zone gives 01:00.
    val formatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
    return formatter.format(Instant.ofEpochSecond(sentAtUnix.toLong()))
}

/**
 * Day of the message in the device's default zone, or null for 0; PlashkaDnya compares these days
 * to find where a new day starts.
 */
fun denSoobshcheniya(sentAtUnix: ULong): LocalDate? {
    if (sentAtUnix == 0UL) return null
    return Instant.ofEpochSecond(sentAtUnix.toLong()).atZone(ZoneId.systemDefault()).toLocalDate()
}

/** «Сегодня» / «Вчера» для соответствующих дат, иначе формат ICU для текущей локали приложения
 *  (например «16 мая» для dMMMM; «16 мая 2024»-форма — для дат не из текущего года). */
fun podpisDnya(den: LocalDate, segodnya: LocalDate, t: (String) -> String, yazyk: String): String {
    if (den == segodnya) return t("chat.today")
    if (den == segodnya.minusDays(1)) return t("chat.yesterday")
    // yazyk is a language tag parsed by forLanguageTag.
    val locale = Locale.forLanguageTag(yazyk)
    // getBestDateTimePattern orders day and month as the locale does. The year is added only for a
    // date in another year than segodnya, e.g. dMMMMy for a date last year.
    val baza = DateFormat.getBestDateTimePattern(
        locale, if (den.year == segodnya.year) "dMMMM" else "dMMMMy"
    )
    return DateTimeFormatter.ofPattern(baza, locale).format(den)
}

/** Капсула-разделитель даты между сообщениями разных дней; показывается только перед первым
 *  сообщением дня, формат через android.text.format.DateFormat.getBestDateTimePattern. */
@Composable
fun PlashkaDnya(msgs: List<BridgeDialogMessage>, i: Int, tagPrefix: String) {
    // A message with time 0 has no day, so it never gets a capsule.
    val den = denSoobshcheniya(msgs[i].sentAtUnix) ?: return
    // Only the first message of a run with the same day gets a capsule; a previous message with
    // time 0 has a null day, so the message after it gets one.
    if (i > 0 && denSoobshcheniya(msgs[i - 1].sentAtUnix) == den) return
    val t = rememberT()
    val yazyk = LocalLocale.current
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        // LocalDate.now() is read at each composition, so today and yesterday labels follow the
        // date whenever the row is redrawn.
        Text(
            podpisDnya(den, LocalDate.now(), t, yazyk),
            color = SolsalixColors.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(SolsalixColors.surfaceSecondary)
                .padding(horizontal = 10.dp, vertical = 2.dp)
                .testTag("${tagPrefix}_day_$i"),
        )
    }
}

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
    onCopyAttachment: ((ByteArray, String, String) -> Unit)? = null,
    onShareAttachment: ((ByteArray, String, String) -> Unit)? = null,
    hooks: SafeChatHooks? = null,
    openFailedIds: Set<String> = emptySet(),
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
    // A vanish notice replaces the whole message; no text, attachments or status are drawn.
    if (vanishSecs != null) {
        StrokaIschezayushchih(index, vanishSecs, bubbleTagPrefix)
        return
    }
    // Звонок рисуется отдельной строкой, не пузырём.
    val call = msg.call
    if (call != null) {
        // Строка звонка умеет только переключать выбор.
        val onCallLongPress = remember(index, onToggleSelect) { { onToggleSelect(index) } }
        // The remembered lambda keeps the same callback for the same index and onToggleSelect
        // across recompositions; a tap on the call line only toggles selection, never acknowledges
        // or expands.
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
    // True when the collapsed text ran past COLLAPSE_LINES. It resets when the text or the
    // expanded state changes and is set again by onTextLayout.
    var clamped by remember(msg.text, expanded) { mutableStateOf(false) }

    val ctx = LocalContext.current
    val view = LocalView.current
    val copyLabel = t("chat.copy")
    val shareLabel = t("chat.share")
    val selectAllLabel = t("chat.select_all")
    // The toolbar's edit entry exists only for editable messages with an edit handler; null leaves
    // it out.
    val editLabel = if (msg.editable && onEditMessage != null) t("chat.edit") else null
    val toolbar =
        remember(view, copyLabel, shareLabel, selectAllLabel, editLabel, index) {
            // The toolbar is rebuilt only when the view, labels or index change. Its share action
            // sends the selected text as plain text through the system chooser, and its edit
            // action calls onEditMessage with this bubble's index.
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
                    ctx.startActivity(Intent.createChooser(send, null))
                },
                editLabel,
                { onEditMessage?.invoke(index) },
            )
        }

    // Текст, содержащий имя файла одного из вложений, в тело не выводим — его показывает карточка.
    val hasInlineAttachment = msg.attachments.any { msg.text.contains(it.filename) }
    // Example: the text "see report.pdf" with an attachment named report.pdf hides the whole text,
    // not just the name; an empty text also gives an empty body, so no text block is drawn.
    val body = if (msg.text.isNotEmpty() && !hasInlineAttachment) msg.text else ""
    // Входящее приоритетное сообщение, ещё не подтверждённое.
    val priorityAwaitingAck = msg.isPriority && !msg.fromSelf && !msg.acknowledged
    val borderColor =
        when {
            // The priority border is red until acknowledged and green after, for own and incoming
            // messages alike; its width is 2.dp for priority messages and 1.dp otherwise.
            msg.isPriority && !msg.acknowledged -> SolsalixColors.danger
            msg.isPriority && msg.acknowledged -> SolsalixColors.success
            else -> SolsalixColors.border
        }
    val borderWidth = if (msg.isPriority) 2.dp else 1.dp
    // Own messages sit at the end and others at the start; the bubble takes at most 78% of the row
    // and wraps narrower content toward that side.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (msg.fromSelf) Arrangement.End else Arrangement.Start) {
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
                            // The first tap on an incoming priority message that is not yet
                            // acknowledged only acknowledges it; later taps select it.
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
                // The custom toolbar replaces the default one only for this text's selection.
                CompositionLocalProvider(LocalTextToolbar provides toolbar) {
                    SelectionContainer(modifier = Modifier.testTag("${bubbleTagPrefix}_bubble_text_$index")) {
                        // Collapsed, a long text stops at COLLAPSE_LINES lines and the arrow below
                        // opens it.
                        Text(
                            text = body,
                            fontSize = fontSizeSp,
                            maxLines = if (expanded) Int.MAX_VALUE else COLLAPSE_LINES,
                            overflow = TextOverflow.Ellipsis,
                            onTextLayout = { if (!expanded) clamped = it.hasVisualOverflow },
                        )
                    }
                }
            }
            // A null nabor means no set actions on any attachment in this bubble.
            val nabor = LocalNabor.current
            msg.attachments.forEachIndexed { attachmentIndex, attachment ->
                val chatHere = if (nabor != null && vynosimo(attachment)) nabor else null
                // chatHere offers the set when vynosimo accepts the attachment. chatOwned also
                // needs a non-empty set, so the mark and the overlay action appear only after
                // something was added, while toggle and add are offered from the start.
                val chatOwned = if (chatHere != null && chatHere.items.isNotEmpty()) chatHere else null
                // The attachment id is written as lowercase hex, two digits per byte, and looked
                // up in openFailedIds; e.g. bytes 0x0a, 0xff become 0aff.
                AttachmentRow(
                    attachment,
                    msg.fromSelf,
                    "chat_attachment_${index}_$attachmentIndex",
                    attachment.attachmentId.joinToString("") { "%02x".format(it) } in openFailedIds,
                    { onSaveAttachment(attachment.attachmentId, attachment.filename, attachment.mime) },
                    hooks?.let { h -> { h.onToSafe(attachment.attachmentId, attachment.filename) } },
                    // Only a view-only file opens in the safe's viewer instead of outside.
                    hooks?.takeIf { attachment.viewOnly }?.let { h -> { h.onOpenViewOnly(attachment.attachmentId, attachment.filename, attachment.mime) } },
                    { onShowAttachment(attachment.attachmentId, attachment.filename, attachment.mime) },
                    onCopyAttachment?.let { f -> { f(attachment.attachmentId, attachment.filename, attachment.mime) } },
                    onShareAttachment?.let { f -> { f(attachment.attachmentId, attachment.filename, attachment.mime) } },
                    { onCancelAttachment(attachment.attachmentId) },
                    { onRequestAttachmentAgain(attachment.attachmentId) },
                    // Own sent files can be renamed; the peer sees the new name.
                    onPrimaryAction?.takeIf { msg.fromSelf && msg.editable }?.let { f -> { name: String -> f(index, attachmentIndex, name) } },
                    // Отметка набора — только когда в наборе уже что-то есть.
                    chatOwned?.has(attachment.attachmentId),
                    chatHere?.let { c -> { c.toggle(attachment, msg.sentAtUnix) } },
                    chatHere?.let { c -> { c.add(attachment, msg.sentAtUnix) } },
                    chatOwned?.let { c -> { c.overlay = true } },
                )
            }
            // Own messages show a time and a delivery label; others show only the time.
            if (msg.fromSelf) {
                // The when is an expression over the delivery enum and must cover every state, so
                // each one has a label here.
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
                    vremyaSoobshcheniya(msg.sentAtUnix)?.let { sentAt ->
                        Text(
                            text = sentAt,
                            color = SolsalixColors.textSecondary,
                            fontSize = 10.sp,
                            modifier = Modifier.padding(end = 4.dp).testTag("${bubbleTagPrefix}_time_$index"),
                        )
                    }
                    // Only a failed delivery is drawn in the danger colour.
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
                // An acknowledgedAtUnix of 0 gives no line, as vremyaSoobshcheniya returns null
                // for it.
                vremyaSoobshcheniya(msg.acknowledgedAtUnix)?.let { ackAt ->
                    Text(
                        text = t("chat.priority_read_at").replace("{time}", ackAt),
                        color = SolsalixColors.textSecondary,
                        fontSize = 10.sp,
                        modifier = Modifier.align(Alignment.End).testTag("${bubbleTagPrefix}_read_at_$index"),
                    )
                }
            }
            // The arrow shows while expanded, or while collapsed text overflowed; short texts
            // never show it.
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
    // Back cancels the selection. The FlowRow takes the rest of the width and wraps its actions
    // onto another line when they do not fit, keeping them toward the end.
    androidx.compose.foundation.layout.Row(
        modifier =
            Modifier.fillMaxWidth().padding(horizontal = SolsalixSpacing.screenPadding)
                .testTag("chat_selection_bar"),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
    ) {
        BackArrow(onClick = onBack, testTag = "chat_cancel_selection")
        Spacer(modifier = Modifier.width(12.dp))
        // notifSound goes to the regular signal and notifBadge to the priority one.
        NotificationSignals(
            regular = notifSound,
            priority = notifBadge,
            testTag = "header_notification"
        )
        androidx.compose.foundation.layout.FlowRow(
            modifier = Modifier.weight(1f),
            horizontalArrangement =
                Arrangement.spacedBy(12.dp, androidx.compose.ui.Alignment.End)
        ) {
            // The label carries the selected count; the 48.dp minimum height gives a large tap
            // target, and wrapContentHeight centres the text inside it.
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
            // The whole box-and-label row flips the flag through onUOboih; the flag itself lives
            // in the caller.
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
                // The label with the peer's name is capped at 120.dp and cut with an ellipsis when
                // the name is long.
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

// Delete-confirmation dialog of the chat screen: a full-screen scrim that cancels on tap,
// with a centred card holding the confirmation text and the cancel and confirm actions.
@Composable
fun KartochkaUdaleniya(
    count: Int,
    otherName: String,
    mutual: Boolean,
    onCancel: () -> Unit,
    deleteAll: Boolean = false,
    onConfirm: () -> Unit,
) {
    val t = rememberT()
    // The translucent scrim covers the whole screen, and a tap on it calls onCancel without a
    // ripple.
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable(
        interactionSource = remember { MutableInteractionSource() }, indication = null,
        onClick = onCancel,
    ), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(24.dp).clip(RoundedCornerShape(8.dp)).background(SolsalixColors.background)
                .padding(20.dp).testTag("chat_delete_confirm"),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // deleteAll wins over mutual; e.g. mutual with 3 selected gives the both-sides text
            // with {name} filled in and " (3)" appended.
            val text = when {
                deleteAll -> t("chat.delete_all_confirm")
                mutual -> t("chat.delete_selected_confirm_both").replace("{name}", otherName) + " (" + count + ")"
                else -> t("chat.delete_selected_confirm") + " (" + count + ")"
            }
            Text(text, color = SolsalixColors.textPrimary, fontSize = SolsalixTypo.body)
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                Text(t("common.cancel"), color = SolsalixColors.textSecondary,
                    modifier = Modifier.clickable(onClick = onCancel).testTag("chat_delete_confirm_cancel"))
                // The confirm label follows the mode: the delete-all wording for deleteAll, the
                // plain delete wording otherwise.
                Text(t(if (deleteAll) "chat.delete_all_ok" else "chat.delete"), color = SolsalixColors.danger,
                    modifier = Modifier.clickable(onClick = onConfirm).testTag("chat_delete_confirm_ok"))
            }
        }
    }
}

/**
 * Меню таймера исчезновения — кнопка ⋮.
 */
@Composable
fun MenyuTriTochki(vanishSecs: UInt, onSetVanish: (UInt) -> Unit) {
    val t = rememberT()
    // The menu's open state is local, so only this button opens and closes it.
    var otkryto by remember { mutableStateOf(false) }
    Box {
        Box(
            Modifier.size(48.dp).clickable { otkryto = true }.testTag("chat_menu"),
            contentAlignment = Alignment.Center,
        ) { Text("⋮", color = SolsalixColors.textPrimary, fontSize = 22.sp) }
        DropdownMenu(expanded = otkryto, onDismissRequest = { otkryto = false }) {
            Text(
                t("chat.vanish_title"),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = SolsalixColors.textPrimary, fontSize = SolsalixTypo.body, fontWeight = FontWeight.Bold,
            )
            // Timer values in seconds, 0 meaning off; the label shows sek / 60, e.g. 900 gives 15.
            listOf(0u, 600u, 900u, 1800u).forEach { sek ->
                val nadpis = if (sek == 0u) t("chat.vanish_off")
                             else t("chat.vanish_minutes").replace("{n}", (sek / 60u).toString())
                // Choosing the value already set only closes the menu; any other value calls
                // onSetVanish.
                DropdownMenuItem(
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The filled dot marks the current timer; a vanishSecs not in this
                            // list marks no entry.
                            val aktiv = sek == vanishSecs
                            Text(if (aktiv) "● " else "○ ", color = SolsalixColors.gold, fontSize = SolsalixTypo.body)
                            Text(nadpis, color = SolsalixColors.textPrimary, fontSize = SolsalixTypo.body)
                        }
                    },
                    onClick = {
                        otkryto = false
                        if (sek != vanishSecs) onSetVanish(sek)
                    },
                    modifier = Modifier.testTag("chat_vanish_${sek}"),
                )
            }
            Text(
                t("chat.vanish_hint"),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).widthIn(max = 260.dp),
                color = SolsalixColors.textSecondary, fontSize = SolsalixTypo.caption,
            )
        }
    }
}

/** Полоска «исчезать через…» / «без таймера». */
@Composable
fun StrokaIschezayushchih(index: Int, seconds: UInt, tagPrefix: String) {
    val t = rememberT()
    // 0 means the timer was turned off; otherwise whole minutes are shown, e.g. 1800 gives 30, and
    // 90 gives 1 because integer division drops the rest.
    Text(
        text = if (seconds == 0u) t("chat.vanish_notice_off")
               else t("chat.vanish_notice_on").replace("{n}", (seconds / 60u).toString()),
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).testTag("${tagPrefix}_vanish_$index"),
        color = SolsalixColors.textSecondary,
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
    )
}

// Draws one call entry in the chat: its outcome label, its time range and a call icon.
@Composable
fun StrokaZvonka(
    index: Int,
    alignEnd: Boolean,
    zvonok: BridgeCallLine,
    tagPrefix: String,
    selected: Boolean = false,
    onClick: () -> Unit = {},
) {
    val t = rememberT()
    // One of two marks is chosen by the call's direction and drawn before the time line.
    val stron = if (zvonok.outgoing) "\u2197" else "\u2199"
    // The when covers every outcome; only a talked call splits its label by direction.
    val otvet = when (zvonok.outcome) {
        BridgeCallOutcome.TALKED ->
            if (zvonok.outgoing) t("chat.call_outgoing") else t("chat.call_incoming")
        BridgeCallOutcome.MISSED -> t("chat.call_missed")
        BridgeCallOutcome.DECLINED -> t("chat.call_declined")
        BridgeCallOutcome.CANCELLED -> t("chat.call_cancelled")
    }
    // A talked call shows its talk range, any other call shows when it started
    val stroka2 = if (zvonok.outcome == BridgeCallOutcome.TALKED && zvonok.talkFromUnix_s > 0UL)
        "${vremyaSoobshcheniya(zvonok.talkFromUnix_s) ?: ""}\u2013${vremyaSoobshcheniya(zvonok.talkToUnix_s) ?: ""}"
    else
        vremyaSoobshcheniya(zvonok.startedAtUnix_s) ?: ""
    // Missed calls draw both lines in the danger colour. For the time line, a talked call with a
    // talk start shows start and end joined by a dash, a talk start of 0 falls back to the start
    // time, and a talk end of 0 shows nothing after the dash.
    val propushen = zvonok.outcome == BridgeCallOutcome.MISSED
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (alignEnd) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, SolsalixColors.border, RoundedCornerShape(8.dp))
                .background(if (selected) SolsalixColors.selection else SolsalixColors.background)
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .testTag("${tagPrefix}_call_$index"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(otvet, color = if (propushen) SolsalixColors.danger else SolsalixColors.textPrimary, fontSize = 13.sp)
                Text("$stron $stroka2", color = if (propushen) SolsalixColors.danger else SolsalixColors.textSecondary, fontSize = 11.sp)
            }
            Spacer(Modifier.width(10.dp))
            Icon(
                Icons.Default.Call, contentDescription = null, modifier = Modifier.size(18.dp),
                tint = if (zvonok.outcome == BridgeCallOutcome.TALKED) SolsalixColors.success else SolsalixColors.danger,
            )
        }
    }
}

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
    // A non-null draft means the name field is open; the pencil opens it with the full name and
    // the cursor at its end, and the draft is dropped when att.filename changes.
    val renaming = renameValue != null
    // Focus moves to the field each time renaming turns true.
    androidx.compose.runtime.LaunchedEffect(renaming) { if (renameValue != null) renameFocus.requestFocus() }
    // Paddings below are divided by this scale; e.g. a scale of 2 makes the 4.dp top padding 2.dp.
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
        val edit = renameValue
        // The field shows only when there is a draft and renaming is allowed; otherwise the plain
        // name is drawn.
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
                        // Done trims the text and calls onRename only for a non-empty name that
                        // differs from the current one; e.g. "  a.pdf " for a file named a.pdf
                        // renames nothing. The field closes in every case.
                        val v = edit.text.trim()
                        if (v.isNotEmpty() && v != att.filename) onRename(v)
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
                // The pencil shows only when onRename is given, which MessageBubble does for own
                // editable messages.
                if (onRename != null) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "✎", color = SolsalixColors.textSecondary, fontSize = 12.sp,
                        modifier = Modifier.clickable { renameValue = androidx.compose.ui.text.input.TextFieldValue(att.filename, androidx.compose.ui.text.TextRange(att.filename.length)) }.testTag("${tag}_name_edit"),
                    )
                }
            }
        }
        // Integer percent, rounded down, e.g. 3 of 8 parts gives 37; a zero total gives 0 instead
        // of dividing by zero.
        val pct = if (att.partsTotal.toInt() > 0) att.partsDone.toInt() * 100 / att.partsTotal.toInt() else 0
        // States not listed here, such as PREPARING or UPLOADING, show the file size.
        val sizeText = when (att.transfer) {
            BridgeTransferState.READY -> fmtSize(att.size.toLong(), t)
            BridgeTransferState.DOWNLOADING -> "$pct%"
            BridgeTransferState.FAILED -> t("chat.attachment_failed")
            BridgeTransferState.CANCELLED -> t("chat.attachment_cancel")
            BridgeTransferState.UNAVAILABLE -> t("chat.attachment_unavailable")
            else -> fmtSize(att.size.toLong(), t)
        }
        // Opening is offered only for READY, COMMITTED and DESCRIPTOR_ACCEPTED_BY_RELAY.
        val canOpen = att.transfer == BridgeTransferState.READY ||
            att.transfer == BridgeTransferState.COMMITTED ||
            att.transfer == BridgeTransferState.DESCRIPTOR_ACCEPTED_BY_RELAY
        // The status line uses the bubble's system density when one is provided.
        val bd = LocalBubbleSystemDensity.current ?: androidx.compose.ui.platform.LocalDensity.current
        // Remembered here and passed to AttachmentFlowRowContent with the other row inputs.
        val shareMenu = remember { androidx.compose.runtime.mutableStateOf(false) }
        androidx.compose.runtime.CompositionLocalProvider(androidx.compose.ui.platform.LocalDensity provides bd) {
            // SpaceBetween with wrapping spreads the items across the width and moves any that do
            // not fit onto a new line.
            androidx.compose.foundation.layout.FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                AttachmentFlowRowContent(
                    bubbleScale, att, sizeText, canOpen, t, tag, onOpenViewOnly, onRequestAgain, fromSelf, pct,
                    otmechen, onOtmetit, onOpen, onCopy, onNabor, shareMenu, onToSafe, onShare, onSave, onVybratNeskolko,
                )
                // A transfer still running can be stopped, on either side.
                when (att.transfer) {
                    // Cancel appears for PREPARING, UPLOADING, ANNOUNCED and DOWNLOADING, with no
                    // padding and a 48.dp minimum tap height.
                    BridgeTransferState.PREPARING, BridgeTransferState.UPLOADING,
                    BridgeTransferState.ANNOUNCED, BridgeTransferState.DOWNLOADING -> {
                        TextButton(
                            contentPadding = PaddingValues(),
                            modifier = Modifier.heightIn(min = 48.dp).testTag("${tag}_cancel"),
                            onClick = onCancel,
                        ) { Text(t("common.cancel"), fontSize = 10.sp, color = SolsalixColors.textPrimary) }
                    }
                    else -> {}
                }
            }   // FlowRow
        }   // CompositionLocalProvider(LocalDensity provides bd)
        // openFailed is true when the attachment id's hex is in openFailedIds, as MessageBubble
        // passes it.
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
