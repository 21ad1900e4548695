package com.solsalix.safe

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import uniffi.solsalix_ffi.SafeDetails

/**
 * Unlike ExportUriLambda, this holds no error or message state. runtime stays nullable and is
 * passed through unchanged.
 */
private class ImportUriLambda(
    val runtime: SafeRuntime?,
    val loading: MutableState<Boolean>,
    val context: Context,
    val selected: MutableState<Boolean>,
    val details: MutableState<SafeDetails?>,
    val progress: MutableState<OperationProgress?>,
    val scope: CoroutineScope,
    val pending: MutableState<PendingOperation?>,
    val showDialog: MutableState<Boolean>,
) : Function1<Uri?, Unit> {
    /**
     * The Uri from the launcher goes last, null included.
     */
    override fun invoke(uri: Uri?) = importUri(
        runtime,
        loading,
        context,
        selected,
        details,
        progress,
        scope,
        pending,
        showDialog,
        uri,
    )
}
