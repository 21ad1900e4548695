package com.solsalix.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Captures one occupied slot's arguments together with their change and default bit masks, so the
 * same slot can be composed again with identical inputs.
 */
class GroupFeedMemberLambda7(
    private val slotIndex: Int,
    private val displayName: String,
    private val isSelf: Boolean,
    private val unreadCount: Int,
    private val priorityUnacked: Int,
    private val priorityAcked: Int,
    private val isPrioritySelected: Boolean,
    private val bitmap: ImageBitmap?,
    private val onTap: () -> Unit,
    private val onLongTap: () -> Unit,
    private val onToggle: () -> Unit,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val defaultFlags: Int,
) : (Composer, Int) -> Unit {
    /**
     * The captured masks go through unchanged; only the composer and p2 come from this call.
     */
    override fun invoke(p1: Composer, p2: Int): Unit = groupFeedMemberSlot(
        slotIndex = slotIndex,
        displayName = displayName,
        isSelf = isSelf,
        unreadCount = unreadCount,
        priorityUnacked = priorityUnacked,
        priorityAcked = priorityAcked,
        isPrioritySelected = isPrioritySelected,
        bitmap = bitmap,
        onTap = onTap,
        onLongTap = onLongTap,
        onToggle = onToggle,
        changedFlags = changedFlags,
        changedFlags1 = changedFlags1,
        defaultFlags = defaultFlags,
        composer = p1,
        changed = p2,
    )
}
