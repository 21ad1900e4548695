package com.solsalix.safe

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import uniffi.solsalix_ffi.SafeAnswer
import uniffi.solsalix_ffi.SafeDetails

// Clear the share set, selection and per-safe details, then reload the folder;
// any failure is reported as an error key.
suspend fun refreshAfterShare(
    shareSet: MutableState<List<SafeDetails>>,
    selected: MutableState<List<ByteArray>>,
    details: MutableState<SafeDetails?>,
    runtime: SafeRuntime,
    query: MutableState<String>,
    byName: MutableState<Boolean>,
    trash: MutableState<Boolean>,
    page: MutableState<SafeAnswer.Page?>,
    error: MutableState<String?>,
) {
    // Clearing comes before the reload, so a failing reload still leaves the share set, selection
    // and details empty.
    try {
        shareSet.value = emptyList()
        selected.value = emptyList()
        details.value = null
        refresh(runtime, query, byName, trash, page)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A cancelled reload propagates; other failures become an error key.
        error.value = safeErrorKey(e)
    }
}
