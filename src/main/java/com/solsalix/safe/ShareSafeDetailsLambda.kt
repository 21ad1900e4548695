package com.solsalix.safe

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import uniffi.solsalix_ffi.SafeDetails

/**
 * details and target are plain values fixed when the instance is built, not state holders, so
 * sharing different details needs a new instance.
 */
private class ShareSafeDetailsLambda(
    val details: SafeDetails,
    val target: SafeTarget,
    val context: Context,
    val runtime: SafeRuntime?,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val progress: MutableState<OperationProgress?>,
    val message: MutableState<String?>,
    val pending: MutableState<PendingOperation?>,
    val scope: CoroutineScope,
    val showDialog: MutableState<Boolean>,
    val dialogTarget: MutableState<SafeTarget?>,
) : Function0<Unit> {
    /**
     * error and message are both MutableState<String?> and sit side by side here, so keep them in
     * this order.
     */
    override fun invoke() = shareSafeDetails(
        details,
        target,
        context,
        runtime,
        loading,
        error,
        progress,
        message,
        pending,
        scope,
        showDialog,
        dialogTarget,
    )
}
