package com.solsalix.safe

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import uniffi.solsalix_ffi.SafeAnswer

/**
 * Forwards every argument to eraseSteps in the same order, so both parameter lists must change
 * together.
 */
internal suspend fun eraseSafeSteps(
    runtime: SafeRuntime,
    state: MutableState<String>,
    cancelErase: MutableState<Boolean>,
    error: MutableState<String>,
    input: MutableState<ByteArray>,
    first: MutableState<ByteArray>,
    old: MutableState<ByteArray>,
    inputStage: MutableIntState,
    page: MutableState<SafeAnswer.Page>,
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
