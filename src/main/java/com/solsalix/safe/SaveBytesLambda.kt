/*
 * Wraps a call to saveBytes, with its bytes and shared UI state, as a no-argument Function0<Unit>
 * to run later.
 */
package com.solsalix.safe

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import uniffi.solsalix_ffi.SafeDetails

/**
 * The array is held by reference, so changes made to it before invoke show up in the call.
 */
private class SaveBytesLambda(
    val bytes: ByteArray,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val runtime: SafeRuntime?,
    val progress: MutableState<OperationProgress?>,
    val message: MutableState<String?>,
    val pending: MutableState<PendingOperation?>,
    val showDialog: MutableState<Boolean>,
    val scope: CoroutineScope,
    val dialogTarget: MutableState<SafeTarget?>,
    val selected: MutableState<Boolean>,
    val details: MutableState<SafeDetails?>,
) : Function0<Unit> {
    /**
     * Here scope comes before dialogTarget, following saveBytes' parameter order.
     */
    override fun invoke() = saveBytes(
        bytes,
        loading,
        error,
        runtime,
        progress,
        message,
        pending,
        showDialog,
        scope,
        dialogTarget,
        selected,
        details,
    )
}
