package com.solsalix.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Row body for the member list. It picks the self or participant slot for items[index] and caches
 * that row's callbacks across recompositions.
 */
class GroupFeedMemberItemContent(
    private val items: List<MemberParticipant>,
    private val avatars: Map<Int, ImageBitmap>,
    private val onTapNote: (Int) -> Unit,
    private val onLongTapSelfName: (Int) -> Unit,
    private val onLongTapSelfAvatar: (Int) -> Unit,
    private val prioritySelected: List<Int>,
    private val onTapParticipant: (Int) -> Unit,
    private val onLongTapParticipant: (Int) -> Unit,
    private val onTogglePriority: (Int) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
        p3: Composer,
        p4: Int,
    ): Unit {
      sourceInformation(p3, "C152@7074L22:LazyDsl.kt#428nma")
      // Low bits track whether the scope changed, the next ones whether the index changed.
      var dirty = p4
        // Only asks the composer when the caller has not already reported the scope's state in
        // these bits.
        if ((p4 and 0b0110) == 0) {
          dirty = dirty or if (p3.changed(p1)) 0b0100 else 0b0010
        }
        if ((p4 and 0b0011_0000) == 0) {
          dirty = dirty or if (p3.changed(p2)) 0b0010_0000 else 0b0001_0000
        }
        // The row is skipped only when scope and index are both unchanged, bit 0b1000_0000 is set
        // and bit 0 is clear; otherwise it recomposes.
        if ((dirty and 0b1001_0011) == 0b1001_0010 && p3.skipping) {
          p3.skipToGroupEnd()
        } else {
          if (isTraceInProgress()) {
            traceEventStart(
              -632812321,
              dirty,
              -1,
              "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
            )
          }
          // The index must lie within items, or this throws.
          val participant = items[p2]
          p3.startReplaceGroup(-314272053)
          // Each branch has its own replace group, so switching a row between self and participant
          // replaces its slots instead of reusing them.
          if (participant.isSelf) {
            p3.startReplaceGroup(-314282470)
            // Each callback is cached until its handler or the participant changes.
            p3.startReplaceGroup(266963360)
            // The non-short-circuit or runs both changed calls every time, so each composition
            // reads the same number of slots in the same order.
            val tapChanged = p3.changed(onTapNote) or p3.changed(participant)
            var onTap = p3.rememberedValue()
            if (tapChanged || onTap == Composer.Empty) {
              onTap = {
                onTapNote(
                  participant.slotIndex,
                )
              }
              p3.updateRememberedValue(onTap)
            }
            p3.endReplaceGroup()
            p3.startReplaceGroup(266965544)
            val nameChanged = p3.changed(onLongTapSelfName) or p3.changed(participant)
            var onLongTapName = p3.rememberedValue()
            if (nameChanged || onLongTapName == Composer.Empty) {
              // The Int argument is ignored; the callback always receives this participant's slot
              // index.
              onLongTapName = { _: Int ->
                onLongTapSelfName(
                  participant.slotIndex,
                )
              }
              p3.updateRememberedValue(onLongTapName)
            }
            p3.endReplaceGroup()
            p3.startReplaceGroup(266968042)
            val avatarChanged = p3.changed(onLongTapSelfAvatar) or p3.changed(participant)
            var onLongTapAvatar = p3.rememberedValue()
            if (avatarChanged || onLongTapAvatar == Composer.Empty) {
              onLongTapAvatar = { _: Int ->
                onLongTapSelfAvatar(
                  participant.slotIndex,
                )
              }
              p3.updateRememberedValue(onLongTapAvatar)
            }
            p3.endReplaceGroup()
            // changed = 0 makes the child compare every argument itself.
            SelfMemberSlot(
              slotIndex = participant.slotIndex,
              displayName = participant.displayName,
              bitmap = avatars[participant.slotIndex],
              onTap = onTap as () -> Unit,
              onLongTapName = onLongTapName as (Int) -> Unit,
              onLongTapAvatar = onLongTapAvatar as (Int) -> Unit,
              composer = p3,
              changed = 0,
            )
            p3.endReplaceGroup()
          } else {
            p3.startReplaceGroup(-313820384)
            p3.startReplaceGroup(266987879)
            val tapChanged = p3.changed(onTapParticipant) or p3.changed(participant)
            var onTap = p3.rememberedValue()
            if (tapChanged || onTap == Composer.Empty) {
              onTap = {
                onTapParticipant(
                  participant.slotIndex,
                )
              }
              p3.updateRememberedValue(onTap)
            }
            p3.endReplaceGroup()
            p3.startReplaceGroup(266990155)
            val longTapChanged = p3.changed(onLongTapParticipant) or p3.changed(participant)
            var onLongTap = p3.rememberedValue()
            if (longTapChanged || onLongTap == Composer.Empty) {
              onLongTap = {
                onLongTapParticipant(
                  participant.slotIndex,
                )
              }
              p3.updateRememberedValue(onLongTap)
            }
            p3.endReplaceGroup()
            p3.startReplaceGroup(266992775)
            val toggleChanged = p3.changed(onTogglePriority) or p3.changed(participant)
            var onToggle = p3.rememberedValue()
            if (toggleChanged || onToggle == Composer.Empty) {
              onToggle = {
                onTogglePriority(
                  participant.slotIndex,
                )
              }
              p3.updateRememberedValue(onToggle)
            }
            p3.endReplaceGroup()
            OccupiedSlot(
              slotIndex = participant.slotIndex,
              displayName = participant.displayName,
              isSelf = participant.slotIndex == 1,
              unreadCount = participant.unreadCount,
              priorityUnacked = participant.priorityUnacked,
              priorityAcked = participant.priorityAcked,
              isPrioritySelected = prioritySelected.contains(
                participant.slotIndex,
              ),
              bitmap = avatars[participant.slotIndex],
              onTap = onTap as () -> Unit,
              onLongTap = onLongTap as () -> Unit,
              onToggle = onToggle as () -> Unit,
              composer = p3,
              changed = 0,
              changed1 = 0,
              default = 0,
            )
            p3.endReplaceGroup()
          }
          p3.endReplaceGroup()
          // traceEventEnd runs only while a trace is active, matching the conditional
          // traceEventStart above.
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
    }
}
