package com.solsalix.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.solsalix.ui.ResumedEffect
import kotlin.ULong
import kotlin.math.min
import kotlinx.coroutines.flow.drop
import uniffi.solsalix_ffi.BridgeDialogMessage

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
        // The first idle value is skipped, so following stays on until the user actually scrolls.
        snapshotFlow { listState.isScrollInProgress }
            .drop(1)
            .collect { scrolling ->
                if (!scrolling) {
                    // When a scroll ends, following stays on only if the list is at the bottom.
                    uNiza = !listState.canScrollForward
                }
            }
    }
    // Viewport height is a key so a change in height re-runs the scroll to the bottom.
    val height = listState.layoutInfo.viewportSize.height
    LaunchedEffect(count, height, ownSendRevision, sentAtUnix, marker) {
        // A new own send turns following back on, even after the user scrolled up.
        if (seenOwnSend != ownSendRevision) {
            uNiza = true
            seenOwnSend = ownSendRevision
        }
        if (count > 0 && uNiza) {
            // An Int.MAX_VALUE offset is clamped by the list, so the end of a tall last row is
            // shown.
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
    // The effect is keyed only on listState, so it reads the latest messages and callback here
    // without restarting.
    val currentMessages by rememberUpdatedState(messages)
    val currentOnSeenUpto by rememberUpdatedState(onSeenUpto)
    val palec = with(LocalDensity.current) { 32.dp.roundToPx() }
    ResumedEffect(listState) {
        snapshotFlow {
            val layout = listState.layoutInfo
            val viewportEnd = layout.viewportEndOffset
            layout.visibleItemsInfo
                .filter { item -> item.offset < viewportEnd - min(palec, item.size) }
                .mapNotNull { currentMessages.getOrNull(it.index) }
                .filter { !it.fromSelf && !it.isRead }
                .maxOfOrNull { it.sentAtUnix }
        }.collect { upto ->
            if (upto != null) {
                currentOnSeenUpto(upto)
            }
        }
    }
}
