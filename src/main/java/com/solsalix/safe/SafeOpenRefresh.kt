/*
 * Opens the safe and refreshes status, wait time and page on success; on failure only the status
 * becomes Absent, and waitMs and page stay untouched.
 */
package com.solsalix.safe

import androidx.compose.runtime.MutableState
import uniffi.solsalix_ffi.SafeAnswer

internal suspend fun openSafeAndRefresh(
    runtime: SafeRuntime,
    state: MutableState<String>,
    waitMs: MutableState<ULong>,
    page: MutableState<SafeAnswer.Page?>,
) {
    if (runtime.open()) {
        refresh(runtime, state, waitMs, page)
    } else {
        setStatus(state, "Absent")
    }
}

internal fun setStatus(state: MutableState<String>, value: String) {
    state.value = value
}
