package com.solsalix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixSpacing
import com.solsalix.ui.theme.SolsalixTypo

/** Number of slots in the re-entry list: 100 numbered slots, top to bottom. */
const val REENTRY_SLOT_COUNT = 100

/** Height of one slot. */
internal val SLOT_HEIGHT = 38.dp

/** Horizontal inset of the list content. */
private val LIST_SIDE_PADDING = 8.dp

/**
 * A list of 100 numbered slots, top to bottom.
 * @param onSlotTapped invoked with the 0-based index of a tapped slot.
 * @param onEmptyTapped invoked when the list's empty space is tapped (no slot hit).
 * Both callbacks are read through [rememberUpdatedState] so the gesture always dispatches the
 * latest lambdas without keying [pointerInput]/[LazyColumn] reset to their identity.
 */
@Composable
fun ReentryScreen(
    onSlotTapped: (Int) -> Unit,
    onEmptyTapped: () -> Unit,
) {
    val slot by rememberUpdatedState(onSlotTapped)
    // The outer pointerInput is keyed on Unit and never restarts, so a lambda captured directly
    // would stay the first one passed in.
    val empty by rememberUpdatedState(onEmptyTapped)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SolsalixColors.background)
            // A tap that no slot consumes reaches the empty-space callback.
            .pointerInput(Unit) { detectTapGestures(onTap = { empty() }) }
            .padding(SolsalixSpacing.screenPadding)
            .testTag("reentry_screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row: menu glyph and title.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("reentry_header"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "☰",
                modifier = Modifier.testTag("reentry_menu_button"),
                fontSize = SolsalixTypo.heading,
            )
            // Fixed gap between the menu glyph and the title.
            Spacer(Modifier.width(8.dp))
            Text(
                text = "—",
                modifier = Modifier.testTag("reentry_header_title"),
                fontSize = SolsalixTypo.body,
            )
        }
        // Fixed gap between the header and the list.
        Spacer(Modifier.height(16.dp))

        // weight(1f) gives the list only the height left below the header, so the 100 slots (at
        // least 100 × 38dp = 3800dp plus gaps) scroll inside it instead of pushing the column.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .testTag("reentry_list"),
            contentPadding = PaddingValues(horizontal = LIST_SIDE_PADDING),
            verticalArrangement = Arrangement.spacedBy(SolsalixSpacing.listGap),
        ) {
            // Keying on n restarts the tap detector when a reused item gets a new index, so a tap
            // never reports a stale index.
            items(REENTRY_SLOT_COUNT) { n ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(SLOT_HEIGHT)
                        .pointerInput(n) { detectTapGestures(onTap = { slot(n) }) },
                ) {
                    // Labels are 1-based while the callback gets the 0-based index: index 0 shows
                    // "1" and index 99 shows "100".
                    Text(text = "${n + 1}")
                }
            }
        }
    }
}
