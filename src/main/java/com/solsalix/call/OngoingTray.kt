/*
 * Draws a full-width, single-row tray for a call in progress, with a phone symbol, the peer name
 * and a muted or ongoing status. A tap on the row, or a downward drag across it, calls onRestore.
 * The semantics and drag lambdas are remembered, so they are rebuilt only when their keys change.
 * Because pointerInput is keyed on callId, the gesture detector restarts when the call changes.
 */
package com.solsalix.call

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun OngoingTray(
    minTapTarget: Dp,
    t: (String) -> String,
    state: CallUiState,
    callId: String,
    onRestore: () -> Unit,
    contentPadding: Dp,
    colors: ColorScheme,
) {
    // Keyed on t and state, so the spoken description picks up a new peer name or a new lookup
    // function; it reads the ongoing text, a colon, then the peer name.
    val traySemantics = remember<SemanticsPropertyReceiver.() -> Unit>(t, state) {
        {
            contentDescription = "${t("call.ongoing")}: ${state.peerName}"
        }
    }
    // Restores the call screen once a vertical drag moves down by more than 24dp
    val dragDownToRestore = remember<suspend PointerInputScope.() -> Unit>(onRestore) {
        {
            // This is reset on each drag start, so only the current drag's net movement counts and
            // upward moves subtract: at density 2 the threshold is 48px, so 40px down and then
            // 30px up nets 10px and does not restore.
            var totalDrag = 0f
            detectVerticalDragGestures(
                onDragStart = { totalDrag = 0f },
                onDragEnd = { if (totalDrag > 24.dp.toPx()) onRestore() },
                onVerticalDrag = { change, dragAmount ->
                    change.consume()
                    totalDrag += dragAmount
                },
            )
        }
    }
    // The height is fixed at minTapTarget, so the whole tray is one tap-sized target, and the tap
    // and the drag both end in onRestore.
    Row(
        Modifier
            .fillMaxWidth()
            .height(minTapTarget)
            .testTag("call_tray")
            .semantics(properties = traySemantics)
            .pointerInput(callId, dragDownToRestore)
            .clickable(onClick = onRestore)
            .padding(horizontal = contentPadding),
        Arrangement.spacedBy(12.dp),
        Alignment.CenterVertically,
    ) {
        CallSymbol("phone", color = colors.primary)
        // A weight of 1 gives the name the leftover width and cuts it with an ellipsis, so the
        // status text stays visible.
        Text(
            state.peerName,
            Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(t(if (state.muted) "call.muted" else "call.ongoing"), maxLines = 1)
    }
}
