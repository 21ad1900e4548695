package com.solsalix.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Lazy list content of the owner's group feed: one slot per participant, drawn as the
 * creator's own slot, an occupied member slot or an empty slot.
 */
internal class GroupFeedOwnerLazyContent(
    private val items: List<MemberParticipant>,
    private val selfDisplayName: String?,
    private val priorityCount: Int,
    private val priorityAllActive: Boolean,
    private val avatars: Map<Int, ImageBitmap>,
    private val onTapNote: () -> Unit,
    private val onTapPriorityAll: () -> Unit,
    private val onTapPriorityCount: () -> Unit,
    private val onLongTapSelfName: (Int) -> Unit,
    private val onLongTapSelfAvatar: (Int) -> Unit,
    private val prioritySelected: List<Int>,
    private val onTapParticipant: (Int) -> Unit,
    private val onLongTapParticipant: (Int) -> Unit,
    private val onTogglePriority: (Int) -> Unit,
    private val onTapEmptySlot: () -> Unit
): LazyListScope.() -> Unit {
    override fun invoke(scope: LazyListScope) {
        // An empty list draws no slots.
        scope.items(items) { participant ->
            if (participant.isSelf) {
                // isSelf is checked before isOccupied, so the creator's slot is drawn as
                // CreatorSlot whatever its occupied flag. A non-null selfDisplayName replaces the
                // participant's own name.
                CreatorSlot(participant.slotIndex, selfDisplayName ?: participant.displayName, priorityCount, priorityAllActive, avatars[participant.slotIndex], onTapNote, onTapPriorityAll, onTapPriorityCount, onLongTapSelfName, onLongTapSelfAvatar)
            } else if (participant.isOccupied) {
                // Avatars and priority selection are matched by slotIndex, and a slot with no
                // avatar entry gets null. Each callback captures this item's slotIndex.
                OwnerOccupiedSlot(participant.slotIndex, participant.displayName, participant.unreadCount, participant.priorityUnacked, participant.priorityAcked, prioritySelected.contains(participant.slotIndex), avatars[participant.slotIndex], { onTapParticipant(participant.slotIndex) }, { onLongTapParticipant(participant.slotIndex) }, { onTogglePriority(participant.slotIndex) })
            } else {
                EmptySlot(participant.slotIndex, onTapEmptySlot)
            }
        }
    }
}
