package com.solsalix.safe

import androidx.compose.runtime.MutableState
import uniffi.solsalix_ffi.SafeAnswer
import uniffi.solsalix_ffi.SafeDetails

// The confirmed life change. Consume the pinned ids, clear the confirm, run the
// change, then reset the selection/details/versions and reload the folder.
suspend fun runConfirmedAction(
    kind: Int,
    confirmedIds: MutableState<List<ByteArray>>,
    confirm: MutableState<Int?>,
    runtime: SafeRuntime,
    selected: MutableState<List<ByteArray>>,
    details: MutableState<SafeDetails?>,
    versions: MutableState<SafeAnswer.Versions?>,
    query: MutableState<String>,
    byName: MutableState<Boolean>,
    trash: MutableState<Boolean>,
    page: MutableState<SafeAnswer.Page?>,
) {
    // Take the ids before clearing them; ids and confirm are cleared before the change runs, so a
    // throwing change still leaves no confirm pending.
    val ids = confirmedIds.value
    confirmedIds.value = emptyList()
    confirm.value = null
    when (kind) {
        // Kind 3 empties the trash and ignores the ids.
        3 -> emptyTrash(runtime)
        else -> changeLife(runtime, ids, kind)
    }
    selected.value = emptyList()
    details.value = null
    versions.value = null
    refresh(runtime, query, byName, trash, page)
}
