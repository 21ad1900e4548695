package com.solsalix.ui.screens

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.em

/** The bubble size relative to the default size of 12. */
val LocalBubbleScale = staticCompositionLocalOf { 1.0f }

/**
 * The unscaled density from outside a [BubbleContents] subtree; null outside it.
 */
val LocalBubbleSystemDensity = staticCompositionLocalOf<Density?> { null }

/**
 * Renders bubble content at [size] by scaling the density by `size / 12`
 * (the font scale is kept), and sets the text line height to 1.35em.
 */
@Composable
fun BubbleContents(size: Int, content: @Composable () -> Unit) {
    val d = LocalDensity.current
    // Size 18 at density 2.0 gives density 3.0 and scale 1.5; dp and sp both grow, fontScale
    // stays.
    CompositionLocalProvider(
        LocalDensity provides Density(d.density * size / 12f, d.fontScale),
        LocalBubbleScale provides size / 12f,
        LocalBubbleSystemDensity provides d,
    ) {
        // In em, so line height scales with the bubble too.
        ProvideTextStyle(LocalTextStyle.current.copy(lineHeight = 1.35.em)) { content() }
    }
}
