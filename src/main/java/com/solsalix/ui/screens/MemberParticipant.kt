package com.solsalix.ui.screens

/**
 * One slot of the owner's group roster: empty, occupied by a member, or the creator's own
 * slot ([isSelf]). [unreadCount] and the priority counters default to zero.
 */
internal data class MemberParticipant(
    val slotIndex: Int,
    val displayName: String?,
    val isOccupied: Boolean,
    val isSelf: Boolean,
    val noteAvailable: Boolean,
    val unreadCount: Int = 0,
    val priorityUnacked: Int = 0,
    val priorityAcked: Int = 0,
)
