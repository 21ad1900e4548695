package com.solsalix.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Solsalix semantic colors.
 *
 * These are thin delegates onto [palette], which switches between the
 * Day and Night palettes based on [SolsalixAppearance].
 */
object SolsalixColors {
    /**
     * Getters re-read palette on each access, so values follow night mode. Background maps to the
     * palette's surface role.
     */
    val background: Color get() = palette.surface
    /**
     * Fixed black at 0x19 alpha, about 10%, identical in both modes.
     */
    val backgroundVignette = Color(0x19000000)
    val textPrimary: Color get() = palette.textPrimary
    val textSecondary: Color get() = palette.textSecondary
    val disabled: Color get() = palette.disabled
    val danger: Color get() = palette.danger
    val success: Color get() = palette.success
    val border: Color get() = palette.outline
    val divider: Color get() = palette.divider
    val surfaceSecondary: Color get() = palette.surfaceSecondary
    val selection: Color get() = palette.selection
    /** The chosen option's bullet (the vanish-timer menu); the same in both modes. */
    val gold = Color(0xFFC9A227)

    // Flat look: no drop shadows.
    val buttonShadow = Color.Transparent
}
