package com.solsalix.ui.screens

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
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
import com.solsalix.ui.components.BackArrow
import com.solsalix.ui.components.NotificationSignals
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixSpacing
import com.solsalix.ui.theme.SolsalixTypo

/**
 * GroupFeedMember — экран ленты группы для участника: одна строка на каждого участника, своя
 * строка (заметка, долгое нажатие на имя или аватар) или чужая (чат, ограничения, приоритет).
 */
@Composable
internal fun GroupFeedMember(
    title: String,
    members: List<MemberParticipant>,
    avatars: Map<Int, ImageBitmap> = emptyMap(),
    onBack: () -> Unit,
    onTapNote: (Int) -> Unit = {},
    onLongTapSelfName: (Int) -> Unit = {},
    onLongTapSelfAvatar: (Int) -> Unit = {},
    onTapParticipant: (Int) -> Unit = {},
    onLongTapParticipant: (Int) -> Unit = {},
    prioritySelected: List<Int> = emptyList(),
    onTogglePriority: (Int) -> Unit = {},
    hasUnreadMessages: Boolean = false,
    hasPendingRequests: Boolean = false,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("group_feed_member_screen")
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(SolsalixSpacing.screenPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BackArrow(onBack, "group_feed_member_back")
            Spacer(Modifier.width(8.dp))
            Text(
                title,
                modifier = Modifier
                    .weight(1f)
                    .testTag("group_feed_header_title"),
                fontSize = SolsalixTypo.body,
                fontWeight = FontWeight.Bold
            )
            NotificationSignals(
                regular = hasUnreadMessages,
                priority = hasPendingRequests,
                testTag = "header_notification"
            )
        }

        HorizontalDivider(
            thickness = 1.dp,
            color = SolsalixColors.disabled.copy(alpha = 0.3f)
        )

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = SolsalixSpacing.screenPadding)
        ) {
            // Keyed by slot, so each row keeps its state when members come and go.
            items(members, key = { it.slotIndex }) { participant ->
                val slot = participant.slotIndex
                if (participant.isSelf) {
                    SelfMemberSlot(
                        slotIndex = slot,
                        displayName = participant.displayName,
                        bitmap = avatars[slot],
                        onTap = { onTapNote(slot) },
                        onLongTapName = { onLongTapSelfName(slot) },
                        onLongTapAvatar = { onLongTapSelfAvatar(slot) },
                    )
                } else {
                    OccupiedSlot(
                        slotIndex = slot,
                        displayName = participant.displayName,
                        isSelf = participant.isSelf,
                        unreadCount = participant.unreadCount,
                        priorityUnacked = participant.priorityUnacked,
                        priorityAcked = participant.priorityAcked,
                        isPrioritySelected = slot in prioritySelected,
                        bitmap = avatars[slot],
                        onTap = { onTapParticipant(slot) },
                        onLongTap = { onLongTapParticipant(slot) },
                        onToggle = { onTogglePriority(slot) },
                    )
                }
            }
        }
    }
}

/**
 * The member's own row: number, avatar, name and the note button. The avatar and the name take
 * separate long presses, each reporting slotIndex.
 */
@Composable
private fun SelfMemberSlot(
    slotIndex: Int,
    displayName: String?,
    bitmap: ImageBitmap?,
    onTap: () -> Unit,
    onLongTapName: (Int) -> Unit,
    onLongTapAvatar: (Int) -> Unit,
) {
    val t = rememberT()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .testTag("slot_self"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Same 18 + 10 dp lead as the other rows, which carry the priority checkbox there.
        Spacer(Modifier.width(28.dp))
        Row(
            modifier = Modifier
                .weight(1f)
                .border(BorderStroke(1.dp, SolsalixColors.textPrimary), RoundedCornerShape(50))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "$slotIndex.",
                modifier = Modifier.testTag("self_slot_number_$slotIndex"),
                fontSize = 14.sp
            )
            Spacer(Modifier.width(8.dp))
            Box(
                modifier = Modifier
                    .pointerInput(slotIndex) {
                        detectTapGestures(onLongPress = { onLongTapAvatar(slotIndex) })
                    }
                    .testTag("self_slot_avatar_$slotIndex")
            ) {
                SlotAvatar(bitmap)
            }
            Spacer(Modifier.width(8.dp))
            // A null name falls back to the localized "you" string.
            Text(
                displayName ?: t("group_feed.you"),
                modifier = Modifier
                    .weight(1f)
                    .pointerInput(slotIndex) {
                        detectTapGestures(onLongPress = { onLongTapName(slotIndex) })
                    }
                    .testTag("self_slot_name_$slotIndex"),
                fontSize = 14.sp
            )
            Text(
                t("group_feed.note"),
                modifier = Modifier
                    .border(BorderStroke(1.dp, SolsalixColors.textPrimary), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
                    .clickable(onClick = onTap)
                    .testTag("note_button"),
                color = SolsalixColors.textPrimary,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Another member's row: the priority checkbox (none on the own row), then a pill that is one
 * gesture target — a tap opens the chat, a long press the restrictions — with unread dot and
 * priority squares.
 */
@Composable
private fun OccupiedSlot(
    slotIndex: Int,
    displayName: String?,
    isSelf: Boolean,
    unreadCount: Int,
    priorityUnacked: Int,
    priorityAcked: Int,
    isPrioritySelected: Boolean,
    bitmap: ImageBitmap?,
    onTap: () -> Unit,
    onLongTap: () -> Unit,
    onToggle: () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .testTag("slot_occupied_$slotIndex"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isSelf) {
            Spacer(Modifier.width(18.dp))
        } else {
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .border(BorderStroke(1.dp, SolsalixColors.textPrimary), RoundedCornerShape(2.dp))
                    .clickable(onClick = onToggle)
                    .testTag("priority_select_checkbox_$slotIndex"),
                contentAlignment = Alignment.Center
            ) {
                if (isPrioritySelected) {
                    Text("✓", color = SolsalixColors.danger, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        Row(
            modifier = Modifier
                .weight(1f)
                .border(BorderStroke(1.dp, SolsalixColors.textPrimary), RoundedCornerShape(50))
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .pointerInput(slotIndex) {
                    detectTapGestures(onLongPress = { onLongTap() }, onTap = { onTap() })
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("$slotIndex.", fontSize = 14.sp)
            Spacer(Modifier.width(8.dp))
            SlotAvatar(bitmap)
            Spacer(Modifier.width(8.dp))
            Text(displayName ?: "—", modifier = Modifier.weight(1f), fontSize = 14.sp)
            if (unreadCount > 0) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(SolsalixColors.danger)
                        .testTag("unread_dot_$slotIndex")
                )
                Spacer(Modifier.width(6.dp))
            }
            if (priorityUnacked > 0) {
                PrioritySquare(priorityUnacked, SolsalixColors.danger, "priority_unacked_$slotIndex")
                Spacer(Modifier.width(6.dp))
            }
            if (priorityAcked > 0) {
                PrioritySquare(priorityAcked, Color(0xFF16A34A), "priority_acked_$slotIndex")
                Spacer(Modifier.width(6.dp))
            }
            Spacer(Modifier.width(6.dp))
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
