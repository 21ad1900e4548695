/*
 * Wraps a call to runTimedAction as a no-argument Function0<Unit>, so it can be stored and run
 * later with values fixed at construction.
 */
package com.solsalix.safe

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import uniffi.solsalix_ffi.SafeDetails

/**
 * Keeps the caller's own MutableState objects, so any writes made during the call reach every
 * other holder of them.
 */
private class RunTimedActionLambda(
    val index: Int,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val runtime: SafeRuntime?,
    val progress: MutableState<OperationProgress?>,
    val message: MutableState<String?>,
    val pending: MutableState<PendingOperation?>,
    val showDialog: MutableState<Boolean>,
    val dialogTarget: MutableState<SafeTarget?>,
    val scope: CoroutineScope,
    val selected: MutableState<Boolean>,
    val details: MutableState<SafeDetails?>,
    val countdown: MutableState<Long>,
    val limit: MutableState<Long>,
    val offset: MutableState<Long>,
) : Function0<Unit> {
    /**
     * Passes each field positionally, matching the callee's parameter order.
     */
    override fun invoke() = runTimedAction(
        index,
        loading,
        error,
        runtime,
        progress,
        message,
        pending,
        showDialog,
        dialogTarget,
        scope,
        selected,
        details,
        countdown,
        limit,
        offset,
    )
}
