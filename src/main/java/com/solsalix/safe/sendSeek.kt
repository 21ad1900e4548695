/*
 * Sends request 7 to the current client with seekMs truncated toward zero into an Int "position",
 * so 1234.9 becomes 1234; a failure sets the error key.
 */
package com.solsalix.safe

import android.os.Bundle
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlin.runCatching

internal suspend fun sendSeek(
    client: MutableState<SafeDecoderClient?>,
    seekMs: MutableFloatState,
    error: MutableState<String?>,
) = runCatching {
    client.value?.request(
        7,
        Bundle().apply { putInt("position", seekMs.floatValue.toInt()) },
    )
}.onFailure { error.value = "safe.operation_failed" }
