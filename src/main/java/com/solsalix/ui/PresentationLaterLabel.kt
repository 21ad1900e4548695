/*
 * Shows one text label in a row, worded by passing the "call.presentation_later" key to t.
 */
package com.solsalix.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.PresentationLaterLabel(t: (String) -> String) {
    Text(
        t("call.presentation_later"),
    )
}
