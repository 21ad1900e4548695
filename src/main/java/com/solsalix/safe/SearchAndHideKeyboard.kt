package com.solsalix.safe

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import uniffi.solsalix_ffi.SafeAnswer

// The search field's Search action: reset paging and the selection, reload the
// folder, and dismiss the search field and keyboard — but only when there are
// results, so a no-match query leaves the field and keyboard in place to fix.
suspend fun searchAndHideKeyboard(
    keyboard: SoftwareKeyboardController?,
    paged: MutableState<Boolean>,
    selected: MutableState<List<ByteArray>>,
    runtime: SafeRuntime,
    query: MutableState<String>,
    byName: MutableState<Boolean>,
    trash: MutableState<Boolean>,
    page: MutableState<SafeAnswer.Page?>,
    searchOpen: MutableState<Boolean>,
) {
    // Reset before the reload so no old selection carries into the new results.
    paged.value = false
    selected.value = emptyList()
    refresh(runtime, query, byName, trash, page)
    // Read after refresh returns, so it sees the new page; a null page counts as no results.
    if (!page.value?.rows.isNullOrEmpty()) {
        searchOpen.value = false
        keyboard?.hide()
    }
}
