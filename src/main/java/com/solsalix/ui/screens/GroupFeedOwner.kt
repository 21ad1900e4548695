/*
 * Draws the owner's view of a group: a header with menu, title, notification signals and settings,
 * then a scrolling list with one row per participant. Each participant is sorted by slotIndex: the
 * slot equal to mySlot becomes the creator row, occupied slots become member rows, and the rest
 * become invitation placeholders. Nothing here holds state. Selection (isSelected, slotIndices),
 * avatars and counts all come from the caller, and every tap or long press is only reported back
 * through a callback. A checkmark or count therefore changes only when the caller recomposes with
 * new values. PrioritySquare and SlotAvatar are public helpers that draw a bordered count box and
 * a round avatar.
 */
package com.solsalix.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.ui.components.NotificationSignals
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixSpacing
import com.solsalix.ui.theme.SolsalixTypo

/**
 * GroupFeedOwner — экран ленты группы для владельца.
 */
@Composable
internal fun GroupFeedOwner(
    groupName: String,
    participants: List<MemberParticipant>,
    mySlot: Int = 0,
    slotIndices: List<Int> = emptyList(),
    avatars: Map<Int, ImageBitmap> = emptyMap(),
    onMenuOpen: () -> Unit,
    onOpenSettings: () -> Unit,
    onNoteClick: () -> Unit = {},
    onPriorityAllClick: () -> Unit = {},
    onLongTapName: (Int) -> Unit = {},
    onLongTapAvatar: (Int) -> Unit = {},
    onPrioritySelect: (Int) -> Unit = {},
    onEmptySlotClick: () -> Unit = {},
    onOccupiedTap: () -> Unit = {},
    isSelected: Boolean = false,
    selfName: String? = null,
    onSlotTap: (Int) -> Unit = {},
    onSlotLongTap: (Int) -> Unit = {},
    hasUnreadMessages: Boolean = false,
    hasPendingRequests: Boolean = false,
) {
    // The column fills the screen and stacks the header, a divider and the list, in that order.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("group_feed_owner_screen")
    ) {
        // The title takes weight(1f), so the menu glyph, the signals and the gear keep their
        // natural widths and a long group name wraps instead of pushing them aside.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(SolsalixSpacing.screenPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The menu is a plain glyph made clickable, so its tap area is only as large as the
            // glyph.
            Text(
                "☰",
                modifier = Modifier
                    .clickable(onClick = onMenuOpen)
                    .testTag("group_menu_button"),
                fontSize = SolsalixTypo.heading
            )
            Spacer(Modifier.width(8.dp))
            Text(
                groupName,
                modifier = Modifier
                    .weight(1f)
                    .testTag("group_feed_header_title"),
                fontSize = SolsalixTypo.body,
                fontWeight = FontWeight.Bold
            )
            // Индикаторы уведомлений в заголовке
            NotificationSignals(
                regular = hasUnreadMessages,
                priority = hasPendingRequests,
                testTag = "header_notification"
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "⚙",
                modifier = Modifier
                    .clickable(onClick = onOpenSettings)
                    .testTag("group_settings_button"),
                fontSize = SolsalixTypo.heading
            )
        }

        // The divider uses the disabled colour at 30% alpha so it stays lighter than the row
        // borders below it.
        Divider(
            thickness = 1.dp,
            color = SolsalixColors.disabled.copy(alpha = 0.3f)
        )

        // weight(1f) inside the Column gives the list whatever height is left after the header and
        // divider, and the list scrolls within that space.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = SolsalixSpacing.screenPadding)
        ) {
            // Items are keyed by slotIndex, so LazyColumn requires each participant to have a
            // distinct slot and keeps a row's state tied to its slot when the list is reordered.
            items(participants, key = { it.slotIndex }) { participant ->
                val slot = participant.slotIndex
                // Order matters here: the mySlot test comes first, so the owner's own slot always
                // renders as the creator row, even when it is marked occupied. With the default
                // mySlot of 0, the participant in slot 0 is the one treated as the creator.
                when {
                    // The creator row uses selfName, not the participant's displayName. Its badge
                    // shows how many slots are selected; for example, slotIndices [2, 5] shows
                    // "2", and tapping the badge calls onOccupiedTap.
                    slot == mySlot -> CreatorSlot(
                        slotIndex = slot,
                        name = selfName,
                        priorityCount = slotIndices.size,
                        isChecked = isSelected,
                        avatar = avatars[slot],
                        onNoteClick = onNoteClick,
                        onPriorityAllClick = onPriorityAllClick,
                        onPriorityBadgeClick = onOccupiedTap,
                        onLongTapName = onLongTapName,
                        onLongTapAvatar = onLongTapAvatar
                    )
                    // A member row is checked when its slot appears in slotIndices. Each lambda
                    // captures slot, so onSlotTap, onSlotLongTap and onPrioritySelect receive the
                    // row's slot number.
                    participant.isOccupied -> OwnerOccupiedSlot(
                        slotIndex = slot,
                        name = participant.displayName,
                        unreadCount = participant.unreadCount,
                        unackedPriorityCount = participant.priorityUnacked,
                        ackedPriorityCount = participant.priorityAcked,
                        isChecked = slot in slotIndices,
                        avatar = avatars[slot],
                        onTap = { onSlotTap(slot) },
                        onLongTap = { onSlotLongTap(slot) },
                        onPrioritySelect = { onPrioritySelect(slot) }
                    )
                    else -> EmptySlot(slot, onEmptySlotClick)
                }
            }
        }
    }
}

/**
 * Renders the owner's own row: a "priority for all" box on the left, then a pill with the slot
 * number, avatar, name, a note button and the selected-slot count. The avatar and the name handle
 * long presses separately, and both report slotIndex.
 */
@Composable
private fun CreatorSlot(
    slotIndex: Int,
    name: String?,
    priorityCount: Int,
    isChecked: Boolean,
    avatar: ImageBitmap?,
    onNoteClick: () -> Unit,
    onPriorityAllClick: () -> Unit,
    onPriorityBadgeClick: () -> Unit,
    onLongTapName: (Int) -> Unit,
    onLongTapAvatar: (Int) -> Unit
) {
    // t looks up localized strings by key and is used for the fallback name and the note label.
    val t = rememberT()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .testTag("slot_creator"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Чекбокс приоритета для всех
        Box(
            modifier = Modifier
                .size(18.dp)
                .border(BorderStroke(1.dp, SolsalixColors.textPrimary), RoundedCornerShape(2.dp))
                .clickable(onClick = onPriorityAllClick)
                .testTag("priority_all_button"),
            contentAlignment = Alignment.Center
        ) {
            // The box keeps its 18dp size whether or not it is checked; only the red checkmark
            // appears or disappears.
            if (isChecked) {
                Text(
                    "✓",
                    color = SolsalixColors.danger,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(Modifier.width(10.dp))

        // RoundedCornerShape(50) means 50 percent corners, which gives the pill its fully rounded
        // ends.
        Row(
            modifier = Modifier
                .weight(1f)
                .border(
                    BorderStroke(1.dp, SolsalixColors.textPrimary),
                    RoundedCornerShape(50)
                )
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "$slotIndex.",
                modifier = Modifier.testTag("self_slot_number_$slotIndex"),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )

            Spacer(Modifier.width(8.dp))

            // pointerInput is keyed on slotIndex, so the gesture detector restarts if the row is
            // reused for another slot. Only long press is detected; a short tap on the avatar does
            // nothing.
            Box(
                modifier = Modifier
                    .pointerInput(slotIndex) {
                        detectTapGestures(onLongPress = { onLongTapAvatar(slotIndex) })
                    }
                    .testTag("self_slot_avatar_$slotIndex"),
                contentAlignment = Alignment.TopStart
            ) {
                SlotAvatar(avatar)
            }

            Spacer(Modifier.width(8.dp))

            // When selfName is null, the localized group_feed.you label is shown instead.
            Text(
                name ?: t("group_feed.you"),
                modifier = Modifier
                    .weight(1f)
                    .pointerInput(slotIndex) {
                        detectTapGestures(onLongPress = { onLongTapName(slotIndex) })
                    }
                    .testTag("self_slot_name_$slotIndex"),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )

            Text(
                t("group_feed.note"),
                modifier = Modifier
                    .border(BorderStroke(1.dp, SolsalixColors.textPrimary), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
                    .clickable(onClick = onNoteClick)
                    .testTag("note_button"),
                color = SolsalixColors.textPrimary,
                fontSize = 12.sp
            )

            Spacer(Modifier.width(6.dp))

            // The count badge is shown even when it is 0. It uses Color.Red directly rather than
            // the theme's danger colour.
            Text(
                priorityCount.toString(),
                modifier = Modifier
                    .border(BorderStroke(1.dp, Color.Red), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
                    .clickable(onClick = onPriorityBadgeClick)
                    .testTag("priority_count_badge"),
                color = Color.Red,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Renders another member's row: a selection box, then a pill with the number, avatar, name, an
 * unread dot, priority counters and a chat strip.
 */
@Composable
private fun OwnerOccupiedSlot(
    slotIndex: Int,
    name: String?,
    unreadCount: Int = 0,
    unackedPriorityCount: Int = 0,
    ackedPriorityCount: Int = 0,
    isChecked: Boolean,
    avatar: ImageBitmap?,
    onTap: () -> Unit,
    onLongTap: () -> Unit,
    onPrioritySelect: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .testTag("slot_occupied_$slotIndex"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Чекбокс выбора приоритета
        Box(
            modifier = Modifier
                .size(18.dp)
                .border(BorderStroke(1.dp, SolsalixColors.textPrimary), RoundedCornerShape(2.dp))
                .clickable(onClick = onPrioritySelect)
                .testTag("priority_select_checkbox_$slotIndex"),
            contentAlignment = Alignment.Center
        ) {
            // The checkmark is tied only to isChecked, which the caller derives from slotIndices;
            // tapping the box just calls onPrioritySelect.
            if (isChecked) {
                Text(
                    "✓",
                    color = SolsalixColors.danger,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(Modifier.width(10.dp))

        // A single detector on the whole pill handles both gestures. With detectTapGestures, a
        // recognised long press calls only onLongTap and never onTap as well.
        Row(
            modifier = Modifier
                .weight(1f)
                .border(BorderStroke(1.dp, SolsalixColors.textPrimary), RoundedCornerShape(50))
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .pointerInput(slotIndex) {
                    detectTapGestures(
                        onLongPress = { onLongTap() },
                        onTap = { onTap() }
                    )
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("$slotIndex.", fontSize = 14.sp, fontWeight = FontWeight.Normal)

            Spacer(Modifier.width(8.dp))

            SlotAvatar(avatar)

            Spacer(Modifier.width(8.dp))

            // A null name shows a dash, so the pill keeps its layout.
            Text(
                name ?: "—",
                modifier = Modifier.weight(1f),
                fontSize = 14.sp
            )

            // Точка непрочитанных сообщений (левее счётчиков приоритета)
            if (unreadCount > 0) {
                // The dot only signals that there are unread messages, not how many; an
                // unreadCount of 1 or 40 looks the same, and 0 or less hides it.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(SolsalixColors.danger)
                        .testTag("unread_dot_$slotIndex")
                )
                Spacer(Modifier.width(6.dp))
            }

            // Неподтверждённые приоритетные
            if (unackedPriorityCount > 0) {
                // Each square appears only for a positive count and brings its own 6dp spacer, so
                // a missing square leaves no gap. For example, unacked 3 and acked 0 shows just
                // the red "3".
                PrioritySquare(
                    count = unackedPriorityCount,
                    color = SolsalixColors.danger,
                    tag = "priority_unacked_$slotIndex"
                )
                Spacer(Modifier.width(6.dp))
            }

            // Подтверждённые приоритетные — зелёные, рядом с красными
            if (ackedPriorityCount > 0) {
                // The acked count uses a fixed green colour rather than a theme colour, and it
                // sits to the right of the red square.
                PrioritySquare(
                    count = ackedPriorityCount,
                    color = Color(0xFF16A34A),
                    tag = "priority_acked_$slotIndex"
                )
                Spacer(Modifier.width(6.dp))
            }

            // This fixed spacer is always added. The strip therefore sits 6dp after the name when
            // no indicators are shown, or 12dp after the last indicator.
            Spacer(Modifier.width(6.dp))

            // The strip has no handler of its own, so taps on it reach the pill's tap and
            // long-press detector.
            Box(
                modifier = Modifier
                    .width(6.dp)
                    .height(20.dp)
                    .background(Color(0xFF1E88E5), RoundedCornerShape(2.dp))
                    .testTag("chat_strip_$slotIndex")
            )
        }
    }
}

/**
 * The minimum 18dp height and width keep one-digit counts square, while larger counts such as 128
 * widen the box. The colour applies to the border only; the number always uses textPrimary.
 */
@Composable
fun PrioritySquare(
    count: Int,
    color: Color,
    tag: String
) {
    Box(
        modifier = Modifier
            .heightIn(min = 18.dp)
            .widthIn(min = 18.dp)
            .border(BorderStroke(2.dp, color), RoundedCornerShape(2.dp))
            .padding(horizontal = 2.dp)
            .testTag(tag),
        contentAlignment = Alignment.Center
    ) {
        Text(
            count.toString(),
            color = SolsalixColors.textPrimary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The grey circle is drawn even when avatar is null, so rows with and without pictures line up.
 */
@Composable
fun SlotAvatar(avatar: ImageBitmap?) {
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .background(SolsalixColors.disabled),
        contentAlignment = Alignment.Center
    ) {
        if (avatar != null) {
            // The parent's clip crops the image to a circle. With Image's default Fit scaling, a
            // non-square bitmap leaves part of the grey disc showing.
            Image(
                bitmap = avatar,
                contentDescription = null,
                modifier = Modifier.size(28.dp)
            )
        }
    }
}

/**
 * The whole row is clickable and calls onClick with no slot number, so the caller is not told
 * which empty slot was tapped.
 */
@Composable
private fun EmptySlot(
    slotIndex: Int,
    onClick: () -> Unit
) {
    val t = rememberT()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clickable(onClick = onClick)
            .testTag("slot_empty_$slotIndex"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // These 18dp and 10dp spacers match the checkbox width and gap in the other rows, so the
        // empty pill lines up with the pills above it.
        Spacer(Modifier.width(18.dp))

        Spacer(Modifier.width(10.dp))

        Row(
            modifier = Modifier
                .weight(1f)
                .border(BorderStroke(1.dp, SolsalixColors.disabled), RoundedCornerShape(50))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("$slotIndex.", color = SolsalixColors.textSecondary, fontSize = 14.sp)

            Spacer(Modifier.width(8.dp))

            // This 28dp faded circle matches SlotAvatar's size and stands in for a missing
            // member's picture.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(SolsalixColors.disabled.copy(alpha = 0.3f))
            )

            Spacer(Modifier.width(8.dp))

            Text(
                t("group_feed.invite_participant"),
                modifier = Modifier.weight(1f),
                color = SolsalixColors.textSecondary,
                fontSize = 14.sp
            )

            // The QR label has no click handler of its own; tapping it triggers the row's onClick
            // like any other part of the row.
            Text(
                "QR",
                modifier = Modifier
                    .border(BorderStroke(1.dp, SolsalixColors.textPrimary), RoundedCornerShape(3.dp))
                    .padding(horizontal = 5.dp, vertical = 2.dp)
                    .testTag("empty_slot_qr_icon"),
                color = SolsalixColors.textPrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
