/*
 * Resets shared Compose state when the effect leaves composition: blanks the text, clears the
 * image, and hands any current decoder client to the runtime for dismissal.
 */
package com.solsalix.safe

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class SafeContentDisposable(
    private val text: MutableState<String>,
    private val image: MutableState<Bitmap?>,
    private val client: MutableState<SafeDecoderClient?>,
    private val runtime: SafeRuntime,
) : DisposableEffectResult {
    override fun dispose() {
        text.value = ""
        clearImage(image)
        client.value?.let(runtime::dismissDecoder)
    }
}
