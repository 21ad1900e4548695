/*
 * Cleanup for a Compose disposable effect: when it ends, the input, first and old buffers are
 * zeroed in place and then the runtime is locked.
 */
package com.solsalix.safe

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class SafeScreenDisposable(
    private val runtime: SafeRuntime,
    private val input: MutableState<ByteArray>,
    private val first: MutableState<ByteArray>,
    private val old: MutableState<ByteArray>,
) : DisposableEffectResult {

    override fun dispose() {
        // Zeroing in place wipes the arrays currently held, even though the states are never
        // reassigned here.
        input.value.fill(0)
        first.value.fill(0)
        old.value.fill(0)
        runtime.lock()
    }
}
