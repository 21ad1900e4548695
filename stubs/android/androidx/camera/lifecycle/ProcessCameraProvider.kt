// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (AAR, not served here): the device's one back camera. It sends no picture to a Preview; an ImageAnalysis bound to it gets, while its lifecycle is started, a frame every 100 ms made from the image file that the system property `solsalix.camera.image` names (its luminance as the Y plane), or no frames when the property is unset. The next frame comes only after the last one was closed, as with STRATEGY_KEEP_ONLY_LATEST.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.BitmapFactory
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class ProcessCameraProvider private constructor() {
    private class Binding(val owner: LifecycleOwner, val useCase: UseCase)

    private val bound = CopyOnWriteArrayList<Binding>()

    fun hasCamera(cameraSelector: CameraSelector): Boolean = cameraSelector.lensFacing == CameraSelector.LENS_FACING_BACK

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        require(hasCamera(cameraSelector)) { "No available camera can be found" }
        for (u in useCases) {
            val other = bound.firstOrNull { it.useCase === u }
            check(other == null || other.owner === lifecycleOwner) { "Use case already bound to a different lifecycle" }
            if (other == null) bound += Binding(lifecycleOwner, u)
            if (u is ImageAnalysis) startFrames(lifecycleOwner, u)
        }
        return object : Camera {}
    }

    fun unbind(vararg useCases: UseCase) {
        bound.removeAll { b -> useCases.any { it === b.useCase } }
    }

    private fun isBound(u: UseCase) = bound.any { it.useCase === u }

    private fun startFrames(owner: LifecycleOwner, analysis: ImageAnalysis) {
        val path = System.getProperty(IMAGE_PROPERTY) ?: return
        Thread({
            val frame = lumaOf(path) ?: return@Thread
            val inFlight = AtomicBoolean(false)
            while (isBound(analysis)) {
                val target = analysis.target
                if (target != null && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
                    inFlight.compareAndSet(false, true)
                ) {
                    val proxy = FrameProxy(frame.first, frame.second, frame.third) { inFlight.set(false) }
                    runCatching { target.first.execute { target.second.analyze(proxy) } }.onFailure { inFlight.set(false) }
                }
                Thread.sleep(100)
            }
        }, "camera-stand-in").apply { isDaemon = true }.start()
    }

    private class FrameProxy(
        private val luma: ByteArray,
        override val width: Int,
        override val height: Int,
        private val onClose: () -> Unit,
    ) : ImageProxy {
        override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(
            object : ImageProxy.PlaneProxy {
                override val buffer: ByteBuffer = ByteBuffer.wrap(luma).asReadOnlyBuffer()
                override val rowStride = width
                override val pixelStride = 1
            },
        )
        override fun close() = onClose()
    }

    companion object {
        const val IMAGE_PROPERTY = "solsalix.camera.image"
        private val instance by lazy { ProcessCameraProvider() }

        internal fun get(): ProcessCameraProvider = instance

        /**
         * The picture's luminance (Y plane), width and height, as the analysis sees it at its default
         * 640x480 at most: a larger picture shrinks by a whole factor k, each pixel the mean of k x k.
         * Null when it cannot be read.
         */
        private fun lumaOf(path: String): Triple<ByteArray, Int, Int>? {
            val bmp = runCatching { File(path).inputStream().use(BitmapFactory::decodeStream) }.getOrNull() ?: return null
            val px = IntArray(bmp.width * bmp.height)
            bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            val k = maxOf(1, (bmp.width + 639) / 640, (bmp.height + 479) / 480)
            val (w, h) = bmp.width / k to bmp.height / k
            val y = ByteArray(w * h) { i ->
                var sum = 0
                for (dy in 0 until k) for (dx in 0 until k) {
                    val c = px[(i / w * k + dy) * bmp.width + i % w * k + dx]
                    sum += (299 * (c shr 16 and 0xff) + 587 * (c shr 8 and 0xff) + 114 * (c and 0xff)) / 1000
                }
                (sum / (k * k)).toByte()
            }
            return Triple(y, w, h)
        }
    }
}

/** The process's camera provider (CameraX 1.4's suspending getter). */
@Suppress("UNUSED_PARAMETER")
suspend fun ProcessCameraProvider.Companion.awaitInstance(context: Context): ProcessCameraProvider = get()
