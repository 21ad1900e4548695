/*
 * Two full-screen overlays share one layout: a dimmed backdrop fills the screen and calls the
 * caller's close callback when tapped, with a centred rounded card on top. One overlay shows a
 * fixed no-network message with a title row and a close mark. The other lists priority monitor
 * rows passed in by the caller and keeps no state of its own. Both look up text through the same
 * key-based translator and tag nodes for UI tests.
 */
package com.solsalix.ui.overlays

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors

import uniffi.solsalix_ffi.BridgePriorityMonitorRow

/**
 * Modal-style overlay with a semi-transparent backdrop; tapping the
 * backdrop or the close mark calls [onClose].
 */
@Composable
fun NoNetworkOverlay(onClose: () -> Unit) {
  // t maps a string key to display text, so the title and body follow the active language.
  val t = rememberT()
  // Color(0x66000000) is ARGB: alpha 0x66 (102 of 255, about 40%) over black, so the screen behind
  // stays visible but dimmed.
  Box(
      modifier = Modifier
          .fillMaxSize()
          .background(Color(0x66000000))
          .clickable(onClick = onClose),
      contentAlignment = Alignment.Center,
  ) {
    // The card takes 85% of the parent width, so it keeps a margin on each side whatever the
    // screen size.
    Column(
        modifier = Modifier
            .fillMaxWidth(0.85f)
            .clip(RoundedCornerShape(8.dp))
            .background(SolsalixColors.background)
            .padding(20.dp)
            .testTag("no_network_overlay"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
      Row(
          modifier = Modifier.fillMaxWidth(),
          verticalAlignment = Alignment.Top,
          horizontalArrangement = Arrangement.Start,
      ) {
        // weight(1f) gives the title all the width the close mark leaves, which keeps the mark at
        // the right edge and lets a long title wrap instead of pushing the mark off.
        Text(
            t("main_screen.no_network_title"),
            modifier = Modifier.weight(1f),
            color = SolsalixColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        // The mark has its own clickable and test tag, so tests can target it apart from the
        // backdrop; both call the same onClose.
        Text(
            "✕",
            modifier = Modifier
                .clickable(onClick = onClose)
                .testTag("no_network_close"),
            color = SolsalixColors.textSecondary,
        )
      }
      // An 8 dp gap separates the title row from the body.
      Spacer(Modifier.height(8.dp))
      Text(
          t("main_screen.no_network_body"),
          color = SolsalixColors.textPrimary,
          fontSize = 14.sp,
      )
    }
  }
}

/**
 * Read-only list of priority monitor rows (sender slot → recipient slots).
 */
@Composable
fun PriorityMonitorOverlay(
    rows: List<BridgePriorityMonitorRow>,
    onClose: () -> Unit,
) {
  val t = rememberT()
  Box(
      modifier = Modifier
          .fillMaxSize()
          .background(Color(0x66000000))
          .clickable(onClick = onClose),
      contentAlignment = Alignment.Center,
  ) {
    Column(
        modifier = Modifier
            .fillMaxWidth(0.85f)
            .clip(RoundedCornerShape(8.dp))
            .background(SolsalixColors.background)
            .padding(20.dp)
            .testTag("priority_monitor_overlay"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
      // An empty list shows one translated message, so the card is never blank.
      if (rows.isEmpty()) {
        Text(
            t("priority.monitor_empty"),
            modifier = Modifier.testTag("priority_monitor_empty"),
            color = SolsalixColors.textSecondary,
            fontSize = 14.sp,
        )
      } else {
        // Each row becomes "sender → recipients", for example sender 3 with recipients [1, 2]
        // gives "3 → 1, 2". Tags count from 0 in list order.
        rows.forEachIndexed { index, row ->
          Text(
              "${row.senderSlot} → ${row.recipientSlots.joinToString(", ")}",
              modifier = Modifier
                  .padding(vertical = 2.dp)
                  .testTag("priority_monitor_row_$index"),
              color = SolsalixColors.textPrimary,
              fontSize = 14.sp,
          )
        }
      }
    }
  }
}
