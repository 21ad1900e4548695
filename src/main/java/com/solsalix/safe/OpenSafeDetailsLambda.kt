package com.solsalix.safe

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import uniffi.solsalix_ffi.SafeDetails

/**
 * Carries launcher and pickerLauncher of one type along with fixed details. Each invocation calls
 * openSafeDetails with every captured value.
 */
private class OpenSafeDetailsLambda(
    val runtime: SafeRuntime?,
    val launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    val details: SafeDetails,
    val loading: MutableState<Boolean>,
    val context: Context,
    val error: MutableState<String?>,
    val progress: MutableState<OperationProgress?>,
    val message: MutableState<String?>,
    val pickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    val scope: CoroutineScope,
    val pending: MutableState<PendingOperation?>,
    val showDialog: MutableState<Boolean>,
    val dialogTarget: MutableState<SafeTarget?>,
) : Function0<Unit> {
    /**
     * Arguments follow openSafeDetails's parameter order, not the field order of other actions.
     * Swapping same-typed states here would compile silently.
     */
    override fun invoke() = openSafeDetails(
        runtime,
        launcher,
        details,
        loading,
        context,
        error,
        progress,
        message,
        pickerLauncher,
        scope,
        pending,
        showDialog,
        dialogTarget,
    )
}
