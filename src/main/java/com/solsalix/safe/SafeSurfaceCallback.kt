/*
 * Mirrors a SurfaceHolder's lifecycle into Compose state, which holds the holder's Surface from
 * creation until destruction and null otherwise; size and format changes are ignored.
 */
package com.solsalix.safe

import android.view.Surface
import android.view.SurfaceHolder
import androidx.compose.runtime.MutableState

internal class SafeSurfaceCallback(
    private val surface: MutableState<Surface?>,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        surface.value = holder.surface
    }
    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int,
    ) = Unit
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surface.value = null
    }
}
