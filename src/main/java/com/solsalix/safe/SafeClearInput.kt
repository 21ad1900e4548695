package com.solsalix.safe

import androidx.compose.runtime.MutableState

/**
 * Wraps clearInput on one captured input state as a no-argument callback.
 */
internal class SafeClearInput(
    private val input: MutableState<ByteArray>,
) : () -> Unit {
    override fun invoke() {
        clearInput(input)
    }
}
