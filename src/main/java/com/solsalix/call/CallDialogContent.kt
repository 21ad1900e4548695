/*
 * Lays out a dialog body as a padded vertical column: the title in headlineSmall style, the body
 * text in bodyMedium style when present, then a full-width row of buttons that wraps onto more
 * lines when needed. All slots and spacings are fixed at construction and read each time the
 * instance is invoked as a composable. The contentGap value spaces both the column's children and
 * the wrapped button lines.
 */
package com.solsalix.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Body of the call dialog: title, optional text and a centered row with the dismiss and confirm buttons. */
internal class CallDialogContent(
    private val contentPadding: Dp,
    private val contentGap: Dp,
    private val text: (@Composable () -> Unit)?,
    private val title: @Composable () -> Unit,
    private val dismissButton: (@Composable () -> Unit)?,
    private val confirmButton: @Composable () -> Unit,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke() {
        Column(
            Modifier.padding(contentPadding),
            Arrangement.spacedBy(contentGap)
        ) {
            ProvideTextStyle(MaterialTheme.typography.headlineSmall, title)
            if (text != null) {
                // When text is null nothing is emitted, so spacedBy adds no extra gap for it.
                ProvideTextStyle(MaterialTheme.typography.bodyMedium, text)
            }
            // Each button line is centered with 12.dp between buttons, and lines that wrap are
            // separated by contentGap.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(contentGap),
            ) {
                // The dismiss button, when given, is emitted before confirm, so it comes first in
                // row order.
                if (dismissButton != null) {
                    dismissButton()
                }
                confirmButton()
            }
        }
    }
}
