package com.solsalix.safe

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import uniffi.solsalix_ffi.SafeDetails

/**
 * Each instance is bound to one target fixed at construction. selected and details are shared
 * holders that the caller also reads.
 */
private class SelectTargetLambda(
    val target: SafeTarget,
    val selected: MutableState<Boolean>,
    val details: MutableState<SafeDetails?>,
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
     * target leads the arguments, and the rest follow selectTarget's parameter order.
     */
    override fun invoke() = selectTarget(
        target,
        selected,
        details,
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
