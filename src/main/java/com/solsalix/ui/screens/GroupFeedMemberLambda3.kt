package com.solsalix.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Bundles the whole member screen's state and callbacks into one object that can run as a
 * composable body. invoke receives only the composer and change flags and forwards every captured
 * value unchanged.
 */
class GroupFeedMemberLambda3(
    private val title: String,
    private val members: List<MemberParticipant>,
    private val avatars: Map<Int, ImageBitmap>,
    private val onBack: () -> Unit,
    private val onTapNote: (Int) -> Unit,
    private val onLongTapSelfName: (Int) -> Unit,
    private val onLongTapSelfAvatar: (Int) -> Unit,
    private val onTapParticipant: (Int) -> Unit,
    private val onLongTapParticipant: (Int) -> Unit,
    private val prioritySelected: List<Int>,
    private val onTogglePriority: (Int) -> Unit,
    private val isSelfVisible: Boolean,
    private val isEditing: Boolean,
    private val connectedCount: Int,
    private val localSlotIndex: Int,
    private val groupIsActive: Int,
) : (Composer, Int) -> Unit {
    /**
     * p2 becomes the callee's changed mask, so the callee decides which arguments to compare
     * again.
     */
    override fun invoke(p1: Composer, p2: Int): Unit = groupFeedMemberContent(
        title = title,
        members = members,
        avatars = avatars,
        onBack = onBack,
        onTapNote = onTapNote,
        onLongTapSelfName = onLongTapSelfName,
        onLongTapSelfAvatar = onLongTapSelfAvatar,
        onTapParticipant = onTapParticipant,
        onLongTapParticipant = onLongTapParticipant,
        prioritySelected = prioritySelected,
        onTogglePriority = onTogglePriority,
        isSelfVisible = isSelfVisible,
        isEditing = isEditing,
        connectedCount = connectedCount,
        localSlotIndex = localSlotIndex,
        groupIsActive = groupIsActive,
        composer = p1,
        changed = p2,
    )
}
