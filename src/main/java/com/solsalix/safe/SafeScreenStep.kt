/*
 * Binds the Back-handling arguments into a no-argument callback. When invoked, runSafeScreenStep
 * first lets the nested step consume the event. Only if that step does not consume it does the
 * code wipe the entry, reset the input stage and page, lock the runtime and run the callback.
 */
package com.solsalix.safe

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import uniffi.solsalix_ffi.SafeAnswer

internal class SafeScreenStep(
    private val enabled: Boolean,
    private val step: SafeBackStep,
    private val runtime: SafeRuntime,
    private val callback: () -> Unit,
    private val status: MutableState<String>,
    private val waitMs: MutableState<ULong>,
    private val page: MutableState<SafeAnswer.Page?>,
    private val inputStage: MutableIntState,
    private val input: MutableState<ByteArray>,
) : () -> Unit {
    override fun invoke() {
        runSafeScreenStep(
            enabled,
            step,
            runtime,
            callback,
            status,
            waitMs,
            page,
            inputStage,
            input,
        )
    }
}

/**
 * System Back on the Safe: the documents step back first; otherwise the entry is wiped, the safe
 * locks and the overlay closes.
 */
internal fun runSafeScreenStep(
    enabled: Boolean,
    step: SafeBackStep,
    runtime: SafeRuntime,
    callback: () -> Unit,
    status: MutableState<String>,
    waitMs: MutableState<ULong>,
    page: MutableState<SafeAnswer.Page?>,
    inputStage: MutableIntState,
    input: MutableState<ByteArray>,
) {
    // A null inside handler, or one that returns false, counts as not handled; a disabled step
    // does nothing at all.
    if (!enabled || step.inside?.invoke() == true) return
    clearInput(input)
    inputStage.intValue = 0
    page.value = null
    runtime.lock()
    callback()
}
