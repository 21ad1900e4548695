package com.solsalix.ui.theme

import androidx.compose.ui.graphics.Color

/** A full set of Solsalix semantic color roles for one appearance mode. */
class SolsalixPalette(
    val primary: Color,
    val onPrimary: Color,
    val background: Color,
    val surface: Color,
    val surfaceSecondary: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val disabled: Color,
    val danger: Color,
    val success: Color,
    val outline: Color,
    val divider: Color,
    val selection: Color,
)
