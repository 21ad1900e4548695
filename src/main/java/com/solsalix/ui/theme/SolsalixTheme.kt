/*
 * Defines the day and night palettes and turns the one selected by SolsalixAppearance.dark into
 * the app's Material theme. The top-level palette getter re-reads that flag on every access, which
 * is how the SolsalixColors delegates follow the mode. SolsalixTheme reads the same flag, maps
 * palette roles onto a Material base scheme, updates the system bar icons in a side effect and
 * draws content inside a Surface.
 */
package com.solsalix.ui.theme

import android.app.Activity
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

// Day palette.
val DayPalette = SolsalixPalette(
    primary = Color(0xFF315EC4),
    onPrimary = Color.White,
    background = Color(0xFFF4F6F9),
    surface = Color.White,
    surfaceSecondary = Color(0xFFEDF1F7),
    textPrimary = Color(0xFF182334),
    textSecondary = Color(0xFF536176),
    disabled = Color(0xFF758196),
    danger = Color(0xFFB42332),
    success = Color(0xFF247148),
    outline = Color(0xFF7A8699),
    divider = Color(0xFFC5CEDB),
    selection = Color(0xFFE2EAFD),
)

// Night palette (navy-slate surfaces, light accent on a dark background).
val NightPalette = SolsalixPalette(
    primary = Color(0xFFA2BFFF),
    onPrimary = Color(0xFF142849),
    background = Color(0xFF121821),
    surface = Color(0xFF1B2431),
    surfaceSecondary = Color(0xFF253142),
    textPrimary = Color(0xFFE6EDF7),
    textSecondary = Color(0xFFB0BED0),
    disabled = Color(0xFF8C9BB0),
    danger = Color(0xFFFF929E),
    success = Color(0xFF7BD5A1),
    outline = Color(0xFF74839A),
    divider = Color(0xFF46566C),
    selection = Color(0xFF30466D),
)

/**
 * Not cached: each read picks the palette from the current flag, and reads during composition are
 * tracked as state reads, so callers recompose on a toggle.
 */
val palette: SolsalixPalette
    get() = if (SolsalixAppearance.dark) NightPalette else DayPalette

/**
 * Wraps content in [MaterialTheme] mapped from the Solsalix palette. Dynamic
 * color is not used.
 */
@Composable
fun SolsalixTheme(content: @Composable () -> Unit) {
    // A change made by load or toggle recomposes this function with the new value.
    val dark = SolsalixAppearance.dark
    val p = if (dark) NightPalette else DayPalette
    // Starting from the Material default scheme keeps every role not overridden below, such as
    // tertiary, suited to the mode.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // Secondary reuses primary, and the palette's selection color becomes primaryContainer.
    val colorScheme = base.copy(
        primary = p.primary,
        onPrimary = p.onPrimary,
        primaryContainer = p.selection,
        onPrimaryContainer = p.textPrimary,
        secondary = p.primary,
        surface = p.surface,
        onSurface = p.textPrimary,
        surfaceVariant = p.surfaceSecondary,
        onSurfaceVariant = p.textSecondary,
        background = p.background,
        onBackground = p.textPrimary,
        error = p.danger,
        outline = p.outline,
        outlineVariant = p.divider,
    )
    // Rounded corner scale; extraSmall keeps the Material default.
    val flatShapes = Shapes(
        small = RoundedCornerShape(8.dp),
        medium = RoundedCornerShape(12.dp),
        large = RoundedCornerShape(16.dp),
        extraLarge = RoundedCornerShape(20.dp),
    )

    // Match the system bar icon color to the current appearance.
    val view = LocalView.current
    val context = LocalContext.current
    // Null when the composition's context is not an Activity, in which case the bar styling is
    // skipped.
    val activity = context as? Activity
    // Runs after every successful composition, so the window follows each mode change.
    SideEffect {
        if (activity != null) {
            WindowCompat.getInsetsController(activity.window, view).apply {
                // Light-appearance bars draw dark icons, so day mode gets dark icons and night
                // mode light ones.
                isAppearanceLightStatusBars = !dark
                isAppearanceLightNavigationBars = !dark
            }
        }
    }

    MaterialTheme(colorScheme = colorScheme, shapes = flatShapes) {
        // Gives the whole tree the surface background and onSurface as its default content color.
        Surface(
            color = colorScheme.surface,
            contentColor = colorScheme.onSurface,
        ) {
            content()
        }
    }
}
