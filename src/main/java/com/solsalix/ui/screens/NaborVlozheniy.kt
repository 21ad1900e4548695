/*
 * Shows and manages a set of chat attachments and a full-screen viewer for chat photos. The shared
 * NaborChata comes in through LocalNabor or as a parameter; these composables read its items,
 * otkaz and overlay fields and call its clear, remove, has and toggle methods. vidFoto decides
 * which attachments count as photos, and fotoPerepiski uses it to build the ordered list that
 * ProsmotrFoto pages through. OtmetkaNabora is the set checkbox used by the viewer, and
 * NaborOverlay and PeresylkaPolosa hand their send and cancel actions to callbacks from the
 * caller.
 */
package com.solsalix.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.solsalix.safe.SafeContentViewer
import com.solsalix.safe.SafeRuntime
import com.solsalix.ui.components.CompactIconButton
import com.solsalix.ui.components.SolsalixButton
import com.solsalix.ui.documentMime
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixSpacing
import com.solsalix.ui.theme.SolsalixTypo
import uniffi.solsalix_ffi.BridgeAttachment
import uniffi.solsalix_ffi.BridgeDialogMessage
import uniffi.solsalix_ffi.BridgeTransferState
import uniffi.solsalix_ffi.ParcelReader

/** Предельное число вложений в наборе. */
const val PREDEL_NABORA = 10

/** Набор вложений, доступный экрану чата; null — набора нет. */
val LocalNabor: ProvidableCompositionLocal<NaborChata?> = compositionLocalOf { null }


/** MIME фото (jpeg/png/webp) по [documentMime]; если он пуст или octet-stream —
 *  по расширению имени. Не фото → null. */
internal fun vidFoto(name: String, mime: String): String? {
    // Lowercasing makes the checks below case-insensitive, so "IMAGE/PNG" matches "image/png".
    val m = documentMime(name, mime).lowercase()
    if (m in setOf("image/jpeg", "image/png", "image/webp")) return m
    // A known non-photo type returns null without looking at the name, so "application/pdf" gives
    // null even for "x.jpg".
    if (m.isNotEmpty() && m != "application/octet-stream") return null
    // Only an empty or octet-stream type gets here. The default "" means a name with no dot gives
    // null. "shot.JPG" gives "image/jpeg", so jpg and jpeg map to the same type.
    return when (name.substringAfterLast('.', "").lowercase()) { "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "webp" -> "image/webp"; else -> null }
}

/** Выносимые фото-вложения переписки по порядку писем. Из входящих непрочитанных
 *  берётся только открытое сейчас фото [otkrytoe]. */
internal fun fotoPerepiski(messages: List<BridgeDialogMessage>, otkrytoe: String?): List<FotoChata> = messages.flatMap { m ->
    m.attachments.mapNotNull { a ->
        val mime = vidFoto(a.filename, a.mime)
        // Attachments that are not photos or fail vynosimo are dropped before any read check.
        if (mime == null || !vynosimo(a)) return@mapNotNull null
        // Each photo carries its message's send time.
        val foto = FotoChata(a, m.sentAtUnix, mime)
        // Own and read messages always pass. An unread incoming photo passes only when its key
        // equals otkrytoe. flatMap keeps message order first, then attachment order.
        if (m.fromSelf || m.isRead || foto.key == otkrytoe) foto else null
    }
}

/**
 * Arguments follow CheckboxColors' constructor order. Only the checked checkmark gets the success
 * colour, every box fill is transparent, enabled borders use the border colour and disabled ones
 * use the divider colour.
 */
@Composable private fun otmetkaColors() = CheckboxColors(SolsalixColors.success, Color.Transparent, Color.Transparent, Color.Transparent, Color.Transparent, Color.Transparent, Color.Transparent, SolsalixColors.border, SolsalixColors.border, SolsalixColors.divider, SolsalixColors.divider, SolsalixColors.divider)

/** Отметка набора: Checkbox без своего обработчика, переключение — через
 *  toggleable-обёртку с ролью Checkbox. */
@Composable internal fun OtmetkaNabora(otmechen: Boolean, onClick: () -> Unit, tag: String, size: Dp = 48.dp) {
    // The translated label becomes the accessibility description of the whole box.
    val mark = rememberT()("chat.mark")
    // onValueChange ignores the new value and just calls onClick, so the caller owns and flips the
    // state. The whole size-by-size box is the touch target.
    Box(Modifier.size(size).toggleable(value = otmechen, role = Role.Checkbox, onValueChange = { onClick() }).semantics { contentDescription = mark }.testTag(tag), Alignment.Center) {
        // A zero minimum size stops the Checkbox from padding itself past the wrapper. A null
        // onCheckedChange leaves it display-only, so taps reach the toggleable box.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) { Checkbox(otmechen, null, colors = otmetkaColors()) }
    }
}

/** Набор в чате: пока он не пуст, Back сбрасывает его; при отказе по лимиту
 *  показывается красная подсказка. */
@Composable fun NaborVChate() {
    // With no provider, or with an empty set, nothing is drawn and no BackHandler is registered,
    // so Back keeps its normal meaning.
    val nabor = LocalNabor.current ?: return
    if (nabor.items.isEmpty()) return
    val T = rememberT()
    BackHandler { nabor.clear() }
    // otkaz is read from the set on each composition.
    if (nabor.otkaz) Text(T("chat.attachment_limit"), Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp).testTag("chat_set_limit"), color = SolsalixColors.danger, fontSize = 12.sp)
}

/** Оверли-набор: список вложений с размером и удалением по ряду, кнопки отправки.
 *  Back, тап вне карточки и «Отмена» сворачивают оверли, пока не [busy]; набор остаётся. */
@Composable internal fun NaborOverlay(nabor: NaborChata, busy: Boolean, onToThisChat: () -> Unit, onToChat: () -> Unit, onToSafe: (() -> Unit)?, onShareOut: () -> Unit) {
    // close does nothing while busy, so Back, a scrim tap and Cancel are all ignored during work.
    val T = rememberT(); val close = { if (!busy) nabor.overlay = false }
    BackHandler { close() }
    // Full-screen semi-transparent scrim. Tapping it closes the overlay, with no ripple.
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = close), Alignment.Center) {
        // The empty clickable swallows taps on the card so they do not fall through to the scrim's
        // close. The first padding is the outer margin and the second is the card's inner spacing.
        Column(Modifier.padding(16.dp).clip(RoundedCornerShape(8.dp)).background(SolsalixColors.background).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}).padding(16.dp).testTag("chat_set_overlay"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(T("chat.share"), color = SolsalixColors.textPrimary, fontSize = SolsalixTypo.body, fontWeight = FontWeight.Bold)
            // The list is capped at 280dp and scrolls past that.
            Column(Modifier.fillMaxWidth().heightIn(max = 280.dp).border(1.dp, SolsalixColors.border, RoundedCornerShape(8.dp)).verticalScroll(rememberScrollState()).padding(8.dp).testTag("chat_set_list"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Iterating over a toList() copy means a remove from a row does not change the
                // collection being looped over.
                for (item in nabor.items.toList()) Row(Modifier.fillMaxWidth().testTag("chat_set_item"), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (vidFoto(item.name, item.mime) != null) "🖼" else "📄", fontSize = 14.sp)
                    Spacer(Modifier.width(6.dp))
                    // Имя до двух строк с многоточием, под ним размер.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text(item.name, Modifier.testTag("chat_set_item_name"), color = SolsalixColors.textPrimary, fontSize = SolsalixTypo.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // Size is widened to Long for fmtSize.
                        Text(fmtSize(item.size.toLong(), T), color = SolsalixColors.textSecondary, fontSize = SolsalixTypo.caption)
                    }
                    // Removing rows is blocked while busy, like every button below.
                    CompactIconButton("close", T("safe.remove_from_set"), { nabor.remove(item) }, Modifier.testTag("chat_set_item_remove"), enabled = !busy)
                }
            }
            SolsalixButton(T("chat.add_to_this_chat"), onToThisChat, Modifier.testTag("chat_set_to_this_chat"), !busy)
            SolsalixButton(T("chat.to_other_chat"), onToChat, Modifier.testTag("chat_set_to_chat"), !busy)
            // The safe button appears only when the caller passes a handler.
            if (onToSafe != null) SolsalixButton(T("safe.to_safe"), onToSafe, Modifier.testTag("chat_set_to_safe"), !busy)
            SolsalixButton(T("safe.share_out"), onShareOut, Modifier.testTag("chat_set_share_out"), !busy)
            if (busy) Text(T("safe.working"), color = SolsalixColors.textSecondary, fontSize = SolsalixTypo.caption)
            if (nabor.otkaz) Text(T("chat.attachment_limit"), Modifier.testTag("chat_set_overlay_limit"), color = SolsalixColors.danger, fontSize = 12.sp)
            // The 48dp minimum height gives a touch target, and wrapContentHeight centres the text
            // inside it.
            Text(T("common.cancel"), Modifier.clickable(enabled = !busy, onClick = close).heightIn(min = 48.dp).wrapContentHeight().testTag("chat_set_overlay_cancel"), color = SolsalixColors.textSecondary)
        }
    }
}

/** Полоса выбора чата для пересылки: подсказка и отмена; при [otkaz] — строка лимита. */
@Composable internal fun PeresylkaPolosa(otkaz: Boolean, onCancel: () -> Unit, modifier: Modifier = Modifier) {
    val T = rememberT()
    Column(modifier.fillMaxWidth().background(SolsalixColors.surfaceSecondary).padding(horizontal = 12.dp, vertical = 6.dp).testTag("chat_forward_bar")) {
        // The limit line sits above the hint row, not beside it.
        if (otkaz) Text(T("chat.attachment_limit"), color = SolsalixColors.danger, fontSize = 12.sp, modifier = Modifier.testTag("chat_forward_limit"))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(T("chat.forward_pick"), Modifier.weight(1f).testTag("chat_forward_hint"), color = SolsalixColors.textPrimary, fontSize = SolsalixTypo.caption)
            // Unlike the overlay, this Cancel is never disabled.
            Text(T("common.cancel"), Modifier.clickable(onClick = onCancel).heightIn(min = 48.dp).wrapContentHeight().padding(start = 8.dp).testTag("chat_forward_cancel"), color = SolsalixColors.textSecondary, fontSize = SolsalixTypo.body)
        }
    }
}

/** Полноэкранный просмотр фото переписки: листание стрелками и свайпом, отметка в набор,
 *  открытие снаружи. На первом фото при [mozhnoStarshe] подгружаются более старые. */
@Composable internal fun ProsmotrFoto(runtime: SafeRuntime, foto: List<FotoChata>, nachalo: String, nabor: NaborChata?, mozhnoStarshe: Boolean, onStarshe: () -> Unit, onClose: () -> Unit, onOutside: (FotoChata) -> Unit, onShare: () -> Unit, chitat: suspend (ByteArray) -> ParcelReader) {
    val T = rememberT()
    // Selection is stored by key, not index, so it survives the list changing and configuration
    // changes. It starts at nachalo.
    var selectedKey by androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(nachalo) }
    // Holds the last valid index so a vanished photo can be replaced by its neighbour.
    var fallbackIndex by androidx.compose.runtime.saveable.rememberSaveable { mutableIntStateOf(0) }
    // start is -1 when the selected key is gone. For example, viewing index 3 of 5 when that photo
    // disappears gives start -1 and fallbackIndex 3, so the new foto[3] (the old next photo) is
    // selected. If the last photo went, coerceIn picks the new last one.
    val start = foto.indexOfFirst { it.key == selectedKey }
    // Пропавшее из списка фото заменяется соседним по последней позиции; пустой список закрывает просмотр.
    LaunchedEffect(start, foto.size) { when { foto.isEmpty() -> onClose(); start < 0 -> selectedKey = foto[fallbackIndex.coerceIn(0, foto.lastIndex)].key; else -> fallbackIndex = start } }
    // Runs when start becomes 0 or mozhnoStarshe turns true. Once older photos are prepended the
    // current photo's index grows, so the effect does not fire again.
    LaunchedEffect(start, mozhnoStarshe) { if (start == 0 && mozhnoStarshe) onStarshe() }
    // While the key is missing, this composition draws nothing until the effect above picks a
    // replacement.
    val index = start.takeIf { it >= 0 } ?: return
    // Swipe threshold: 72dp converted to pixels for the drag totals.
    val att = foto[index]; val swipePx = with(LocalDensity.current) { 72.dp.toPx() }
    // usePlatformDefaultWidth=false: окно во всю ширину.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        // decorFitsSystemWindows=false lets the dialog draw under the bars, and systemBarsPadding
        // keeps content clear of them.
        Column(Modifier.fillMaxSize().background(SolsalixColors.background).systemBarsPadding().padding(SolsalixSpacing.screenPadding).testTag("chat_photo_viewer"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Counter is 1-based, for example "1 / 5" on index 0.
                Text("${index + 1} / ${foto.size}", Modifier.weight(1f).testTag("chat_photo_counter"), color = SolsalixColors.textPrimary, fontSize = SolsalixTypo.body)
                if (nabor != null) {
                    // The mark state is looked up by attachmentId, and toggling passes the
                    // attachment with its send time.
                    OtmetkaNabora(nabor.has(att.att.attachmentId), { nabor.toggle(att.att, att.sentAt) }, "chat_photo_mark")
                    // Sharing is offered only once the set has items.
                    if (nabor.items.isNotEmpty()) CompactIconButton("share", T("chat.share"), onShare, Modifier.testTag("chat_photo_share"))
                }
                CompactIconButton("open", T("safe.open_outside"), { onOutside(att) }, Modifier.testTag("chat_photo_open_outside"))
            }
            Box(Modifier.weight(1f).fillMaxWidth()
                  .pointerInput(index, foto.size) {
                      var total = 0f
                      // total is reset on each drag start. A rightward drag over the threshold
                      // goes back and a leftward one goes forward, within bounds. For example, a
                      // 100dp right drag on index 2 selects index 1, while a 50dp drag does
                      // nothing. Consuming each change keeps the drag from reaching parents.
                      detectHorizontalDragGestures(onDragStart = { total = 0f }, onHorizontalDrag = { change, amount -> total += amount; change.consume() }, onDragEnd = { if (total > swipePx && index > 0) selectedKey = foto[index - 1].key else if (total < -swipePx && index + 1 < foto.size) selectedKey = foto[index + 1].key })
                  },
                contentAlignment = Alignment.TopStart) {
                // key recreates the viewer for each photo so its state does not carry over.
                // Content is loaded through readFotoSource with chitat.
                key(att.key) { SafeContentViewer(runtime, att.att.filename, att.mime, att.att.size, { readFotoSource(chitat, att) }, false, onClose) }
            }
            // Кнопки «назад» и «вперёд» по краям; недоступная видна, но выключена.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // getOrNull turns index -1 on the first photo, and past-the-end on the last, into
                // null, which disables the buttons.
                val hasPrevious = foto.getOrNull(index - 1) != null
                CompactIconButton("prev", T("chat.photo_previous"), { foto.getOrNull(index - 1)?.let { selectedKey = it.key } }, Modifier.testTag("chat_photo_previous"), enabled = hasPrevious, size = 56.dp, iconSize = 32.dp)
                val hasNext = foto.getOrNull(index + 1) != null
                CompactIconButton("next", T("chat.photo_next"), { foto.getOrNull(index + 1)?.let { selectedKey = it.key } }, Modifier.testTag("chat_photo_next"), enabled = hasNext, size = 56.dp, iconSize = 32.dp)
            }
            // Shown only when a set exists and its otkaz flag is set.
            if (nabor?.otkaz == true) Text(T("chat.attachment_limit"), color = SolsalixColors.danger, fontSize = 12.sp)
        }
    }
}
