// Stand-in for Compose Android's AndroidView (Android-only): the view is made with LocalContext, attached under LocalView, updated after each composition, and drawn into the Compose desktop layout through an android.graphics.Bitmap.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val host = LocalView.current as? ViewGroup
    val view = remember(context) { factory(context) }
    // The view tree belongs to the main thread; a composition running elsewhere (Compose desktop's
    // test thread) hands the attach and detach to it.
    DisposableEffect(view, host) {
        host?.onMain { addView(view) }
        onDispose { host?.onMain { removeView(view) } }
    }
    SideEffect { update(view) }
    Box(modifier.drawBehind { drawView(view) })
}

private fun ViewGroup.onMain(block: ViewGroup.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else post { block() }
}

private fun DrawScope.drawView(view: View) {
    val w = size.width.toInt()
    val h = size.height.toInt()
    if (w <= 0 || h <= 0) return
    // A view that cannot draw here (a SurfaceView, a drawable the graphics mode lacks) leaves the
    // box empty.
    val bitmap = runCatching {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, w, h)
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }.asImageBitmap()
    }.getOrNull() ?: return
    drawImage(bitmap)
}
