package com.solsalix.safe

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import uniffi.solsalix_ffi.SafeDetails

/**
 * incoming is a fixed, possibly null value. extra is a MutableState<String> whose value cannot be
 * null, unlike the String? holders error and message.
 */
private class RefreshIncomingLambda(
    val incoming: SafeIncoming?,
    val runtime: SafeRuntime?,
    val context: Context,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val progress: MutableState<OperationProgress?>,
    val message: MutableState<String?>,
    val selected: MutableState<Boolean>,
    val details: MutableState<SafeDetails?>,
    val pending: MutableState<PendingOperation?>,
    val showDialog: MutableState<Boolean>,
    val dialogTarget: MutableState<SafeTarget?>,
    val scope: CoroutineScope,
    val extra: MutableState<String>,
) : Function0<Unit> {
    /**
     * extra is passed last. error, message and extra all hold strings, so their positions must
     * track refreshIncoming.
     */
    override fun invoke() = refreshIncoming(
        incoming,
        runtime,
        context,
        loading,
        error,
        progress,
        message,
        selected,
        details,
        pending,
        showDialog,
        dialogTarget,
        scope,
        extra,
    )
}
