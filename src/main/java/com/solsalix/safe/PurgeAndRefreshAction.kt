package com.solsalix.safe

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import uniffi.solsalix_ffi.SafeAnswer

// "Purge dead groups": purge them, then reload the folder, run as a guarded
// action with the shared busy/error/progress state.
fun purgeAndRefreshAction(
    runtime: SafeRuntime,
    groupNames: MutableState<Map<String, String>>,
    purged: MutableState<Int?>,
    query: MutableState<String>,
    byName: MutableState<Boolean>,
    trash: MutableState<Boolean>,
    page: MutableState<SafeAnswer.Page?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    progress: MutableState<ULong?>,
) = run {
    action(scope, busy, error, progress) {
        // Purge first so the reload reflects the purge; a throw here skips the refresh.
        purgeDeadGroups(runtime, groupNames, purged)
        refresh(runtime, query, byName, trash, page)
    }
}
