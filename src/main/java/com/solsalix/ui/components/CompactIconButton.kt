/*
 * Draws a small stroked icon button in Compose. A name picks a fixed vector path string, which is
 * parsed once per string and scaled from a 24-unit grid onto a Canvas inside a Material
 * IconButton. The tint is an explicit color if one is given, else the theme primary when selected
 * and onSurface otherwise, and a drawTint lambda can replace it at draw time. Semantics carry the
 * description and selected state, and the minimum touch target is set to the requested size.
 */
package com.solsalix.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun CompactIconButton(
    name: String,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    size: Dp = 48.dp,
    color: Color? = null,
    iconSize: Dp = 22.dp,
    drawTint: (() -> Color)? = null,
) {
    // Any name not listed, including a misspelled one, falls through to the else path instead of
    // failing.
    val iconPath = when (name) {
        "folder" -> "M3 5h7l2 3h9v12H3z"
        "search" -> "m21 21-4.5-4.5M18 10.5a7.5 7.5 0 1 1-15 0 7.5 7.5 0 0 1 15 0"
        "contrast" -> ""
        "add" -> "M12 5v14M5 12h14"
        "copy" -> "M9 9h12v12H9zM5 15H3V3h12v2"
        "more" -> "M12 3a1 1 0 1 0 0 2 1 1 0 0 0 0-2M12 11a1 1 0 1 0 0 2 1 1 0 0 0 0-2M12 19a1 1 0 1 0 0 2 1 1 0 0 0 0-2"
        "next" -> "M5 12h14M13 6l6 6-6 6"
        "open" -> "M14 3h7v7m0-7L10 14M10 3H3v18h18v-7"
        "prev" -> "M19 12H5M11 6l-6 6 6 6"
        "sort" -> "M4 6h16M4 12h11M4 18h6"
        "close" -> "M6 6l12 12M18 6 6 18"
        "share" -> "M18 3a3 3 0 1 0 0 6 3 3 0 0 0 0-6M6 9a3 3 0 1 0 0 6 3 3 0 0 0 0-6M18 15a3 3 0 1 0 0 6 3 3 0 0 0 0-6M8.5 10.5l7-4M8.5 13.5l7 4"
        "restore" -> "M4 10a8 8 0 1 1 1 8M4 4v6h6"
        else -> "M3 6h18M9 6V3h6v3M5 6l1 15h12l1-15M10 10v7M14 10v7"
    }
    // Keyed on the path string, so parsing runs again only when the name maps to a different
    // string.
    val path = remember(iconPath) {
        PathParser().parsePathString(iconPath).toPath()
    }
    // An explicit color takes precedence over selection; for example, selected=true with
    // color=Color.Red draws red.
    val tint = color ?: if (selected) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface
    // Sets the minimum touch target to size, so IconButton does not pad a smaller button up
    // to the default.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides size) {
        // Remembered so the semantics lambda is rebuilt only when the description or selected
        // state changes.
        val semantics: SemanticsPropertyReceiver.() -> Unit = remember(contentDescription, selected) {
            {
                this.contentDescription = contentDescription
                this.selected = selected
            }
        }
        IconButton(
            onClick = onClick,
            modifier = modifier
                .size(size)
                .semantics(properties = semantics),
            enabled = enabled,
        ) {
            // drawTint is invoked inside the draw lambda, so whatever it returns is read on each
            // draw rather than during composition.
            val draw: DrawScope.() -> Unit = remember(drawTint, tint, name, path, enabled) {
                {
                    val actualTint = drawTint?.invoke() ?: tint
                    // Icon paths are defined in a 24x24 viewport
                    val sx = this.size.width / 24f
                    val sy = this.size.height / 24f
                    val savedSize = drawContext.size
                    // The scale is applied to the shared canvas, so the canvas is saved here and
                    // restored in finally; without that, the scaling would carry over into later
                    // drawing.
                    drawContext.canvas.save()
                    try {
                        drawContext.transform.scale(sx, sy, androidx.compose.ui.geometry.Offset.Zero)
                        // This name draws fixed shapes in fixed colors, ignoring both the tint and
                        // the enabled state.
                        if (name == "contrast") {
                            drawCircle(color = Color.White, radius = 9f, center = androidx.compose.ui.geometry.Offset(12f, 12f))
                            drawArc(color = Color.Black, startAngle = 270f, sweepAngle = 180f, useCenter = true, topLeft = androidx.compose.ui.geometry.Offset(3f, 3f), androidx.compose.ui.geometry.Size(18f, 18f))
                            drawCircle(color = Color(0xFF667085), radius = 9f, center = androidx.compose.ui.geometry.Offset(12f, 12f), style = Stroke(width = 1f))
                        } else {
                            // A disabled button draws at 40% alpha, and the 1.7 stroke width is in
                            // the 24-unit space, so it scales with the icon.
                            drawPath(path, color = actualTint.copy(alpha = if (enabled) 1f else 0.4f), style = Stroke(width = 1.7f))
                        }
                    } finally {
                        drawContext.canvas.restore()
                        // The draw context size is put back as well, so later drawing in this
                        // scope sees the original bounds.
                        drawContext.size = savedSize
                    }
                }
            }
            // A graphicsLayer is added only when drawTint is given, which puts the canvas on its
            // own layer.
            Canvas(
                modifier = Modifier.size(iconSize)
                    .then(if (drawTint != null) Modifier.graphicsLayer() else Modifier),
                onDraw = draw,
            )
        }
    }
}
