/*
 * Handles one submitted secret entry by unlocking an existing safe, creating a new one, or
 * changing its input. The Compose states hold the progress between calls. inputStage counts the
 * entries already taken, and old and first keep earlier entries until the sequence finishes. The
 * shared input is copied and cleared at once. The local copy is zeroed in finally, whether the
 * step succeeds or throws.
 */
package com.solsalix.safe

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import uniffi.solsalix_ffi.SafeAnswer

suspend fun submitInput(
    runtime: SafeRuntime,
    input: MutableState<ByteArray>,
    changing: MutableState<Boolean>,
    inputStage: MutableIntState,
    old: MutableState<ByteArray>,
    first: MutableState<ByteArray>,
    state: MutableState<String>,
    waitMs: MutableState<ULong>,
    page: MutableState<SafeAnswer.Page?>,
    error: MutableState<String?>,
) {
    // The copy lets the shared buffer be wiped now while this call keeps its own bytes.
    val value = input.value.copyOf()
    clearInput(input)
    try {
        if (changing.value) {
            // Changing: verify the current input, then take the new one, then apply it.
            when (inputStage.intValue) {
                0 -> {
                    // If unlock throws, the stage stays 0 and nothing is stored, so a wrong
                    // current input cannot move the change forward.
                    runtime.command { it.unlock(value) }
                    // Zero the previous array before replacing it so its bytes do not linger.
                    old.value.fill(0)
                    // A copy is stored because value is zeroed in finally.
                    old.value = value.copyOf()
                    inputStage.intValue = 1
                }

                1 -> {
                    first.value.fill(0)
                    first.value = value.copyOf()
                    inputStage.intValue = 2
                }

                else -> {
                    // Stage 2 or above sends the current input, the first new entry and this
                    // repeated entry together.
                    runtime.command {
                        it.changeInput(
                            old.value,
                            first.value,
                            value,
                        )
                    }
                    clearAll(input, first, old, inputStage)
                    changing.value = false
                    // Locking after a successful change means the new input must be entered again
                    // to reopen the safe.
                    runtime.lock()
                    refresh(runtime, state, waitMs, page)
                }
            }
        } else if (state.value != "Absent") {
            // Any state other than "Absent" means a safe exists, so the entry is tried as an
            // unlock.
            runtime.command { it.unlock(value) }
            refresh(runtime, state, waitMs, page)
        } else if (inputStage.intValue == 0) {
            // No safe yet: the first entry is kept until it is confirmed.
            first.value.fill(0)
            first.value = value.copyOf()
            inputStage.intValue = 1
        } else if (first.value.contentEquals(value)) {
            // Both entries match, for example "abc" then "abc", so the safe is created and then
            // unlocked with that input. "abc" then "abd" falls to the reset below.
            runtime.create(first.value.copyOf(), value.copyOf())
            runtime.command { it.unlock(value) }
            clearAll(input, first, old, inputStage)
            refresh(runtime, state, waitMs, page)
        } else {
            clearAll(input, first, old, inputStage)
            // The error holds a key rather than display text.
            error.value = "safe.input_mismatch"
        }
    } finally {
        value.fill(0)
    }
}
