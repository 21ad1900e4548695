/*
 * Two modal overlays let the user set block flags on a chat party, and each sends them through
 * onSetBlock as block, priority, forMe, forAll and a duration in seconds. Each keeps local Compose
 * state seeded once from its initial arguments. Checkbox changes write that state and call
 * onSetBlock immediately, with no confirm step. The duration is an index shared with DurationChips
 * into the parallel DURATION_KEYS and DURATION_SECS lists. Tapping the dimmed backdrop calls
 * onClose.
 */
package com.solsalix.ui.overlays

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors

/**
 * Writes all four flags into the shared states first, so the callback and the next recomposition
 * see the same values. Reading them back from the states gives exactly the new* arguments.
 */
private fun applyRestriction(
    onSetBlock: (Boolean, Boolean, Boolean, Boolean, ULong) -> Unit,
    block: MutableState<Boolean>, priority: MutableState<Boolean>,
    forMe: MutableState<Boolean>, forAll: MutableState<Boolean>,
    newBlock: Boolean, newPriority: Boolean, newForMe: Boolean, newForAll: Boolean,
    duration: ULong,
) {
    block.value = newBlock
    priority.value = newPriority
    forMe.value = newForMe
    forAll.value = newForAll
    onSetBlock(block.value, priority.value, forMe.value, forAll.value, duration)
}

/**
 * The initial* arguments are captured by remember only on first composition. Later changes to them
 * do not reset the checkboxes while the overlay stays composed.
 */
@Composable
fun OwnerRestrictionOverlay(
    initialBlock: Boolean,
    initialPriority: Boolean,
    initialForMe: Boolean,
    initialForAll: Boolean,
    onSetBlock: (Boolean, Boolean, Boolean, Boolean, ULong) -> Unit,
    onRemove: () -> Unit,
    onClose: () -> Unit,
) {
    val t = rememberT()
    val block = remember { mutableStateOf(initialBlock) }
    val priority = remember { mutableStateOf(initialPriority) }
    val forMe = remember { mutableStateOf(initialForMe) }
    val forAll = remember { mutableStateOf(initialForAll) }
    // Holds an index into DURATION_SECS, not seconds. It always starts at 0, which is 600 seconds,
    // because the caller cannot seed it.
    val duration = remember { mutableStateOf(0) }
    // When nothing is selected in a group, fall back to its first option.
    fun classOrDefault(): Pair<Boolean, Boolean> =
        if (!block.value && !priority.value) Pair(true, false) else Pair(block.value, priority.value)
    fun scopeOrDefault(): Pair<Boolean, Boolean> =
        if (!forMe.value && !forAll.value) Pair(true, false) else Pair(forMe.value, forAll.value)

    // Backdrop with 0x66 alpha black covering the screen. Any tap that reaches it closes the
    // overlay.
    Box(
        Modifier.fillMaxSize().background(Color(0x66000000)).clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // The empty onTap handler consumes taps on the card, so they are not passed to the
        // backdrop's clickable, which would close the overlay.
        Column(
            Modifier.fillMaxWidth(0.9f)
                .clip(RoundedCornerShape(8.dp)).background(SolsalixColors.background)
                .pointerInput(Unit) { detectTapGestures(onTap = {}) }.padding(20.dp)
                .testTag("chat_owner_restriction"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(t("restriction.title"), color = SolsalixColors.textPrimary, fontSize = 16.sp)
            Spacer(Modifier.height(8.dp))
            // The two class boxes are independent, so both can be true. Scope falls back to "for
            // me" when none is chosen. For example, ticking plain block from all-false sends
            // (true, false, true, false, 600) and also ticks "for me". Unticking still calls
            // onSetBlock, even when both class flags end up false.
            CheckRow(t("restriction.block_plain"), block.value, "restrict_block_plain") { v -> val sc = scopeOrDefault(); applyRestriction(
                onSetBlock, block, priority, forMe, forAll, v, priority.value, sc.first, sc.second, DURATION_SECS[duration.value]
            ) }
            CheckRow(t("restriction.block_priority"), priority.value, "restrict_block_priority") { v -> val sc = scopeOrDefault(); applyRestriction(
                onSetBlock, block, priority, forMe, forAll, block.value, v, sc.first, sc.second, DURATION_SECS[duration.value]
            ) }
            Spacer(Modifier.height(4.dp))
            // The scope boxes are exclusive only on tick: ticking "for me" forces forAll to false,
            // while unticking leaves forAll as it was. Class falls back to plain block, so ticking
            // "for me" from all-false also ticks plain block.
            CheckRow(t("restriction.for_me"), forMe.value, "restrict_scope_for_me") { v -> val cls = classOrDefault(); applyRestriction(
                onSetBlock, block, priority, forMe, forAll, cls.first, cls.second, v, if (v) false else forAll.value, DURATION_SECS[duration.value]
            ) }
            // Mirror of the "for me" row: ticking "for all" clears forMe, and class falls back to
            // plain block.
            CheckRow(t("restriction.for_all"), forAll.value, "restrict_scope_for_all") { v -> val cls = classOrDefault(); applyRestriction(
                onSetBlock, block, priority, forMe, forAll, cls.first, cls.second, if (v) false else forMe.value, v, DURATION_SECS[duration.value]
            ) }
            Spacer(Modifier.height(8.dp))
            // The chosen index is always stored, but onSetBlock fires only when some class flag is
            // on. For example, picking index 6 with block set sends 86400. With no class set, the
            // duration is used on the next checkbox change.
            DurationChips(duration.value, "restrict_duration_") { i -> duration.value = i; if (block.value || priority.value) { val sc = scopeOrDefault(); applyRestriction(onSetBlock, block, priority, forMe, forAll, block.value, priority.value, sc.first, sc.second, DURATION_SECS[i]) } }
            Spacer(Modifier.height(12.dp))
            // onRemove is passed straight through. The local checkbox state is not cleared here.
            Text(
                t("restriction.remove"),
                color = SolsalixColors.danger,
                modifier = Modifier.clickable(onClick = onRemove).testTag("restrict_remove"),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                t("common.cancel"),
                color = SolsalixColors.textSecondary,
                modifier = Modifier.clickable(onClick = onClose).testTag("restrict_cancel"),
            )
        }
    }
}

@Composable
fun PersonalMuteOverlay(
    isChannelOwner: Boolean,
    initialBlock: Boolean,
    initialPriority: Boolean,
    onSetBlock: (Boolean, Boolean, Boolean, Boolean, ULong) -> Unit,
    onLeaveOrDeleteChannel: () -> Unit,
    onClose: () -> Unit,
) {
    val t = rememberT()
    val block = remember { mutableStateOf(initialBlock) }
    // A channel owner never carries priority: it is forced to false at seeding and in apply, and
    // its checkbox is not shown.
    val priority = remember { mutableStateOf(if (isChannelOwner) false else initialPriority) }
    val duration = remember { mutableStateOf(0) }
    fun apply(newBlock: Boolean, newPriority: Boolean) {
        block.value = newBlock
        priority.value = if (isChannelOwner) false else newPriority
        // Scope is fixed here, always forMe false and forAll true, whatever the caller's initial
        // state.
        onSetBlock(block.value, priority.value, false, true, DURATION_SECS[duration.value])
    }

    Box(
        Modifier.fillMaxSize().background(Color(0x66000000)).clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // The card has the same layout as the owner overlay but adds no tap handler of its own.
        Column(
            Modifier.fillMaxWidth(0.9f)
                .clip(RoundedCornerShape(8.dp)).background(SolsalixColors.background).padding(20.dp)
                .testTag("chat_personal_mute"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(t("restriction.title"), color = SolsalixColors.textPrimary, fontSize = 16.sp)
            Spacer(Modifier.height(8.dp))
            CheckRow(t("restriction.block_plain"), block.value, "mute_block_plain") { v -> apply(v, priority.value) }
            if (!isChannelOwner) {
                CheckRow(
                    t("restriction.block_priority"),
                    priority.value,
                    "mute_block_priority",
                ) { v -> apply(block.value, v) }
            }
            Spacer(Modifier.height(8.dp))
            // Selecting a duration only stores the index here. It reaches onSetBlock on the next
            // checkbox change.
            DurationChips(duration.value, "mute_duration_") { i -> duration.value = i }
            if (isChannelOwner) {
                Spacer(Modifier.height(12.dp))
                Text(
                    t("channel.leave_or_delete"),
                    color = SolsalixColors.danger,
                    modifier = Modifier.clickable(onClick = onLeaveOrDeleteChannel).testTag("mute_channel_leave_or_delete"),
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                t("common.cancel"),
                color = SolsalixColors.textSecondary,
                modifier = Modifier.clickable(onClick = onClose).testTag("mute_cancel"),
            )
        }
    }
}

/**
 * Only the Checkbox reacts to taps, since the label Text has no click handler. The row is tagged
 * with the checkbox tag plus "_label".
 */
@Composable
private fun CheckRow(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.testTag("${tag}_label"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
        Text(label, color = SolsalixColors.textPrimary, fontSize = 14.sp)
    }
}

/**
 * Parallel to DURATION_SECS by index. Both lists hold nine entries and must keep the same order.
 */
private val DURATION_KEYS = listOf(
    "restriction.duration_10m", "restriction.duration_30m",
    "restriction.duration_60m", "restriction.duration_2h",
    "restriction.duration_5h", "restriction.duration_10h",
    "restriction.duration_1d", "restriction.duration_3d",
    "restriction.duration_5d",
)

/**
 * Values are seconds matching the keys by index. For example, index 3 is 7200 seconds, or 2 hours,
 * for duration_2h.
 */
private val DURATION_SECS = listOf(
    600uL, 1800uL, 3600uL, 7200uL, 18000uL, 36000uL, 86400uL, 259200uL, 432000uL,
)

@Composable
private fun DurationChips(selected: Int, tagPrefix: String, onSelect: (Int) -> Unit) {
    val t = rememberT()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // chunked(3) yields three rows of three, and ri * 3 + ci recovers the flat index. For
        // example, row 2, column 1 gives 7, which maps to 259200. The formula assumes every row
        // before the last has exactly three chips.
        DURATION_KEYS.chunked(3).forEachIndexed { ri, chunk ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                chunk.forEachIndexed { ci, key ->
                    val idx = ri * 3 + ci
                    val sel = idx == selected
                    // The selected chip gets a 2 dp blue border, and the others get a 1 dp theme
                    // border. Each test tag is the prefix plus the index, for example
                    // "restrict_duration_4".
                    Box(
                        Modifier
                            .border(if (sel) 2.dp else 1.dp, if (sel) Color(0xFF1E88E5) else SolsalixColors.border, RoundedCornerShape(6.dp))
                            .clickable { onSelect(idx) }
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                            .testTag(tagPrefix + idx),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(t(key), color = SolsalixColors.textPrimary, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
