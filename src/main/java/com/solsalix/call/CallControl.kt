/*
 * Renders round call-control buttons whose symbol is picked by a name string. CallControl chooses
 * background and symbol colors from the Material scheme, using the error pair when emphasized,
 * adds accessibility semantics and a test tag, and hands drawing to CallSymbol. CallSymbol maps
 * the name to 24x24 path data, parses it, scales it to its canvas and can strike it through.
 */
package com.solsalix.call

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun CallControl(
    name: String,
    label: String,
    off: Boolean = false,
    enabled: Boolean = true,
    emphasized: Boolean = false,
    tag: String,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val bg = if (emphasized) scheme.error else scheme.surfaceVariant
    val color = if (emphasized) scheme.onError else scheme.onSurface
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .size(52.dp)
            .background(bg, CircleShape)
            .semantics {
                contentDescription = label
                // Only the mic and speaker names report a selected state, and it is the inverse of
                // off, so a muted mic reads as unselected.
                if (name == "mic" || name == "speaker") {
                    selected = !off
                }
            }
            .testTag(tag),
    ) {
        // Dimmed symbol when the button is disabled.
        CallSymbol(name, off = off, color = color.copy(alpha = if (enabled) 1f else 0.4f))
    }
}

@Composable
fun CallSymbol(name: String, off: Boolean = false, color: Color) {
    // Any name other than mic or speaker falls through to the third path.
    val d = when (name) {
        "mic" -> "M9 5a3 3 0 0 1 6 0v7a3 3 0 0 1-6 0zM5 10v2a7 7 0 0 0 14 0v-2M12 19v3M8 22h8"
        "speaker" -> "M3 9h4l5-5v16l-5-5H3zM16 8a6 6 0 0 1 0 8M19 5a10 10 0 0 1 0 14"
        else -> "M4 3h4l2 5-3 2a16 16 0 0 0 7 7l2-3 5 2v4a2 2 0 0 1-2 2C9 21 3 15 2 5a2 2 0 0 1 2-2"
    }
    // Keyed on the path string, so parsing reruns only when the name maps to different path data.
    val path = remember(d) { PathParser().parsePathString(d).toPath() }
    Canvas(Modifier.size(24.dp)) {
        // Path data uses a 24x24 viewport; scale it to the canvas size.
        val sx = size.width / 24f
        val sy = size.height / 24f
        // Pivot at the origin scales from the top-left, so a 48 px canvas gives a factor of 2 and
        // the stroke widths scale with it.
        scale(scaleX = sx, scaleY = sy, pivot = Offset.Zero) {
            drawPath(path, color, style = Stroke(width = 1.8f))
            // The off slash runs corner to corner in viewport units, inside the scale block.
            if (off) drawLine(color, Offset(2f, 2f), Offset(22f, 22f), strokeWidth = 2.5f)
        }
    }
}
