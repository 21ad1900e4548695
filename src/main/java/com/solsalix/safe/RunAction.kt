/*
 * Runs one action, turning a thrown exception into an error key and always clearing busy.
 */
package com.solsalix.safe

import androidx.compose.runtime.MutableState

private suspend fun runAction(
  work: suspend () -> Unit,
  error: MutableState<String>,
  busy: MutableState<Boolean>,
) {
  try {
    work()
  } catch (e: Exception) {
    error.value = safeErrorKey(e)
  } finally {
    busy.value = false
  }
}
