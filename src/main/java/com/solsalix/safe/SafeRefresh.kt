/*
 * Public entry point that forwards its arguments unchanged to refresh and adds no logic.
 */
package com.solsalix.safe

import androidx.compose.runtime.MutableState
import uniffi.solsalix_ffi.SafeAnswer

suspend fun refreshSafe(
    runtime: SafeRuntime,
    state: MutableState<String>,
    waitMs: MutableState<ULong>,
    page: MutableState<SafeAnswer.Page?>,
) = refresh(runtime, state, waitMs, page)
