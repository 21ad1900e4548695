package com.solsalix.safe

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import uniffi.solsalix_ffi.SafeDetails

/**
 * Return the document list to its top when it is shown again: when no document's [details] are
 * open, or while [sharing]. A no-op while a document is being viewed.
 */
internal suspend fun resetListScroll(listScroll: ScrollState, details: MutableState<SafeDetails?>, sharing: MutableState<Boolean>) { if (selectedDetails(details) == null || isSharing(sharing)) listScroll.scrollTo(0) }
