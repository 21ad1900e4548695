package com.solsalix.safe

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uniffi.solsalix_ffi.SafeAnswer
import uniffi.solsalix_ffi.SafeDetails

/**
 * Closes the properties of a document, unless an action is running, and returns the list to where
 * it stood when they were opened.
 */
internal fun closeProperties(
  scope: CoroutineScope,
  busyState: MutableState<Boolean>,
  detailsState: MutableState<SafeDetails?>,
  versionsState: MutableState<SafeAnswer.Versions?>,
  listScroll: ScrollState,
  propertiesScrollState: MutableIntState,
) {
  if (busyState.value) return
  detailsState.value = null
  versionsState.value = null
  scope.launch { closeProperties(listScroll, propertiesScrollState) }
}

private suspend fun closeProperties(
  listScroll: ScrollState,
  propertiesScroll: MutableIntState,
) {
  listScroll.scrollTo(propertiesScroll.intValue)
}
