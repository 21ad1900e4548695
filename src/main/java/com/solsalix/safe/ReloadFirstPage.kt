/*
 * Reloads the list from its start by clearing the paged flag and the selection, then refreshing
 * without a cursor, unlike loadNextPage, which passes one.
 */
package com.solsalix.safe

import androidx.compose.runtime.MutableState
import uniffi.solsalix_ffi.SafeAnswer

suspend fun reloadFirstPage(
    paged: MutableState<Boolean>,
    selected: MutableState<List<ByteArray>>,
    runtime: SafeRuntime,
    query: MutableState<String>,
    byName: MutableState<Boolean>,
    trash: MutableState<Boolean>,
    page: MutableState<SafeAnswer.Page?>,
) {
    setPaged(paged, false)
    setSelected(selected, emptyList())
    refresh(runtime, query, byName, trash, page)
}
