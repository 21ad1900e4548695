// Stand-in for CameraX's androidx.camera.view.PreviewView (AAR, not served here): the view a Preview draws the camera picture into; the stand-in camera sends none, so it stays black.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}

    init {
        setBackgroundColor(Color.BLACK)
    }
}
