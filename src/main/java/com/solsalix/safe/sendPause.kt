/*
 * Sends request 6 to the current client, if any, and sets a generic error key on failure.
 */
package com.solsalix.safe

import androidx.compose.runtime.MutableState
import kotlin.runCatching

internal suspend fun sendPause(
    client: MutableState<SafeDecoderClient?>,
    error: MutableState<String?>,
) = runCatching {
    client.value?.request(6)
}.onFailure { error.value = "safe.operation_failed" }
