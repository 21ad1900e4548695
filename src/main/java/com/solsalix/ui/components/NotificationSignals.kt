/*
 * Draws a row of notification markers in the theme's danger colour: a filled circle for regular
 * and an outlined rounded square for priority. The row and each marker get a test tag built from
 * the caller's testTag plus a fixed suffix.
 */
package com.solsalix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.solsalix.ui.theme.SolsalixColors

@Composable
fun NotificationSignals(
    regular: Boolean,
    priority: Boolean,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    // With neither flag set nothing is emitted, so no "_signals" node exists for tests to find.
    if (!regular && !priority) return
    Row(
        modifier = modifier.testTag("${testTag}_signals"),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (regular) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(SolsalixColors.danger, CircleShape)
                    .testTag("${testTag}_regular"),
            )
        }
        // The priority marker is 2 dp larger than the dot and only outlined, so the two stay
        // distinct side by side.
        if (priority) {
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .border(2.dp, SolsalixColors.danger, RoundedCornerShape(2.dp))
                    .testTag("${testTag}_priority"),
            )
        }
    }
}
