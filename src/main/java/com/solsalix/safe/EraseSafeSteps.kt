/*
 * Deletes the safe step by step: each pass checks a cancel flag, counts itself against a cap, then
 * runs one timed termination step, looping until the answer reports completion, after which entry
 * state and the page are reset.
 */
package com.solsalix.safe

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.withTimeout
import uniffi.solsalix_ffi.SafeAnswer

internal suspend fun eraseSafeSteps(
    runtime: SafeRuntime,
    state: MutableState<String>,
    cancelErase: MutableState<Boolean>,
    error: MutableState<String?>,
    input: MutableState<ByteArray>,
    first: MutableState<ByteArray>,
    old: MutableState<ByteArray>,
    inputStage: MutableIntState,
    page: MutableState<SafeAnswer.Page?>,
) = eraseSteps(
    runtime,
    state,
    cancelErase,
    error,
    input,
    first,
    old,
    inputStage,
    page,
)

/**
 * Runs the erase steps until the core reports completion, then forgets the deleted safe and wipes
 * the entered bytes.
 */
internal suspend fun eraseSteps(
    runtime: SafeRuntime,
    state: MutableState<String>,
    cancelErase: MutableState<Boolean>,
    error: MutableState<String?>,
    input: MutableState<ByteArray>,
    first: MutableState<ByteArray>,
    old: MutableState<ByteArray>,
    inputStage: MutableIntState,
    page: MutableState<SafeAnswer.Page?>,
) {
    // Resetting the flag here keeps a cancel left over from an earlier erase from stopping this
    // one.
    state.value = "Destroying"; cancelErase.value = false
    var steps = 0
    while (true) {
        // Cancelling returns before forgetDeleted and clearAll, so the status stays at Destroying.
        if (cancelErase.value) { error.value = "safe.cancelled"; return }
        // The pre-increment counts this pass first, so SAFE_MAX_ERASE_STEPS passes may run and the
        // next one throws IllegalStateException.
        check(++steps <= SAFE_MAX_ERASE_STEPS) { "Erasure did not finish" }
        // Each erase step gets its own timeout.
        if (withTimeout(SAFE_ERASE_STEP_TIMEOUT_MS) {
                runtime.command { it.terminationStep() } as SafeAnswer.TerminationDone
            }.complete) break
    }
    runtime.forgetDeleted(); clearAll(input, first, old, inputStage)
    page.value = null; state.value = "Absent"
}
