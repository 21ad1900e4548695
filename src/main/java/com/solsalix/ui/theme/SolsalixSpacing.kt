package com.solsalix.ui.theme

import androidx.compose.ui.unit.dp

/** Shared layout spacing as dp tokens. */
object SolsalixSpacing {
    val screenPadding = 16.dp
    val listGap = 8.dp
    val inputPadding = 10.dp
    /**
     * Matches the Material minimum touch target size.
     */
    val minTapTarget = 48.dp
    val borderWidth = 1.dp
    val shadowRadius = 8.dp
    val shadowOffset = 0.dp
}
