package com.solsalix.safe

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import uniffi.solsalix_ffi.SafeDetails

/**
 * Holds the same state as HandleKeyboardDoneLambda minus keyboardController and selected, and
 * forwards it to clearSearch on each call.
 */
private class ClearSearchLambda(
    val query: MutableState<String>,
    val error: MutableState<String?>,
    val runtime: SafeRuntime?,
    val progress: MutableState<OperationProgress?>,
    val loading: MutableState<Boolean>,
    val details: MutableState<SafeDetails?>,
    val pending: MutableState<PendingOperation?>,
    val scope: CoroutineScope,
    val showDialog: MutableState<Boolean>,
    val dialogTarget: MutableState<SafeTarget?>,
    val message: MutableState<String?>,
) : Function0<Unit> {
    /**
     * This order differs from DismissKeyboardLambda's, so match clearSearch rather than the
     * neighbouring actions.
     */
    override fun invoke() = clearSearch(
        query,
        error,
        runtime,
        progress,
        loading,
        details,
        pending,
        scope,
        showDialog,
        dialogTarget,
        message,
    )
}
