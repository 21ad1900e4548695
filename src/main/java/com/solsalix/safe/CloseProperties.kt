package com.solsalix.safe

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState

private suspend fun closeProperties(
  listScroll: ScrollState,
  propertiesScroll: MutableIntState,
) {
  listScroll.scrollTo(propertiesScroll.intValue)
}
