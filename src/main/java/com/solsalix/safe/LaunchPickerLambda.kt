package com.solsalix.safe

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import uniffi.solsalix_ffi.SafeDetails

/**
 * Holds two launchers of the same type, launcher and pickerLauncher, plus shared screen state, and
 * runs launchPicker with no argument. Because it holds MutableState references, values the callee
 * writes reach the UI.
 */
private class LaunchPickerLambda(
    val runtime: SafeRuntime?,
    val launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    val selected: MutableState<Boolean>,
    val details: MutableState<SafeDetails?>,
    val isLoading: MutableState<Boolean>,
    val context: Context,
    val pending: MutableState<PendingOperation?>,
    val error: MutableState<String?>,
    val progress: MutableState<OperationProgress?>,
    val pickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    val scope: CoroutineScope,
    val message: MutableState<String?>,
    val showDialog: MutableState<Boolean>,
    val target: MutableState<SafeTarget?>,
) : Function0<Unit> {
    /**
     * Order must match launchPicker exactly, since the compiler cannot tell launcher from
     * pickerLauncher.
     */
    override fun invoke() = launchPicker(
        runtime,
        launcher,
        selected,
        details,
        isLoading,
        context,
        pending,
        error,
        progress,
        pickerLauncher,
        scope,
        message,
        showDialog,
        target,
    )
}
