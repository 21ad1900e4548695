package com.solsalix.safe

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds selected but no details, and adds error and message compared with ImportUriLambda.
 */
private class ExportUriLambda(
    val runtime: SafeRuntime?,
    val loading: MutableState<Boolean>,
    val context: Context,
    val error: MutableState<String?>,
    val progress: MutableState<OperationProgress?>,
    val message: MutableState<String?>,
    val selected: MutableState<Boolean>,
    val scope: CoroutineScope,
    val pending: MutableState<PendingOperation?>,
    val showDialog: MutableState<Boolean>,
) : Function1<Uri?, Unit> {
    /**
     * The nullable Uri follows the captured state, matching exportUri's last parameter.
     */
    override fun invoke(uri: Uri?) = exportUri(
        runtime,
        loading,
        context,
        error,
        progress,
        message,
        selected,
        scope,
        pending,
        showDialog,
        uri,
    )
}
