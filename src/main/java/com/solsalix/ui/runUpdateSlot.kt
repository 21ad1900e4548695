/*
 * Applies an UpdateSlot on the IO dispatcher, which keeps the caller's context unblocked, and
 * discards the Boolean result.
 */
package com.solsalix.ui

import androidx.compose.runtime.MutableState

import com.solsalix.UpdateSlot

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runUpdateSlot(
    updateSlot: UpdateSlot,
    updateApplying: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            applyUpdateSlot(updateSlot)
        }
    } finally {
        // The flag is cleared in finally so it resets even when apply throws or the coroutine is
        // cancelled.
        updateApplying.value = false
    }
}
