package com.solsalix.robolectric

import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

/**
 * Robolectric's SurfaceView never makes its surface; here a surface (with nothing behind it) is
 * made as soon as the view's holder is watched, as a phone's window does when the view shows.
 * Registered in robolectric.properties.
 */
@Implements(SurfaceView::class)
class ShadowSurfaceViewMade : ShadowSurfaceView() {
    private val made = object : FakeSurfaceHolder() {
        private val surface = Surface()

        override fun addCallback(callback: SurfaceHolder.Callback) {
            super.addCallback(callback)
            callback.surfaceCreated(this)
        }

        override fun getSurface(): Surface = surface
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = made
}
