/*
 * Fetches the page at the given cursor, first marking the list as paged and clearing the selection
 * so earlier picks are not carried onto the new page.
 */
package com.solsalix.safe

import androidx.compose.runtime.MutableState
import uniffi.solsalix_ffi.SafeAnswer

suspend fun loadNextPage(
    cursor: ByteArray,
    paged: MutableState<Boolean>,
    selected: MutableState<List<ByteArray>>,
    runtime: SafeRuntime,
    query: MutableState<String>,
    byName: MutableState<Boolean>,
    trash: MutableState<Boolean>,
    page: MutableState<SafeAnswer.Page?>,
) {
    setPaged(paged, true)
    setSelected(selected, emptyList())
    refresh(runtime, query, byName, trash, page, cursor)
}
