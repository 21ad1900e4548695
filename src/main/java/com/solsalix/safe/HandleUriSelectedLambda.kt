package com.solsalix.safe

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Takes a Uri? so it fits a launcher result callback. The selectedName, selectedSize, selectedKind
 * and selectedTarget holders travel alongside the usual loading, error and dialog state.
 */
private class HandleUriSelectedLambda(
    val runtime: SafeRuntime?,
    val loading: MutableState<Boolean>,
    val context: Context,
    val error: MutableState<String?>,
    val progress: MutableState<OperationProgress?>,
    val message: MutableState<String?>,
    val pending: MutableState<PendingOperation?>,
    val showDialog: MutableState<Boolean>,
    val dialogTarget: MutableState<SafeTarget?>,
    val selectedName: MutableState<String?>,
    val selectedSize: MutableState<Long?>,
    val selectedKind: MutableState<OperationKind?>,
    val scope: CoroutineScope,
    val selectedTarget: MutableState<SafeTarget?>,
) : Function1<Uri?, Unit> {
    /**
     * The Uri, possibly null, is passed last and unchanged, and handleUriSelected decides what
     * null means.
     */
    override fun invoke(uri: Uri?) = handleUriSelected(
        runtime,
        loading,
        context,
        error,
        progress,
        message,
        pending,
        showDialog,
        dialogTarget,
        selectedName,
        selectedSize,
        selectedKind,
        scope,
        selectedTarget,
        uri,
    )
}
