package com.solsalix.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope

/**
 * Effect that runs [block] only while the lifecycle is `RESUMED` and restarts
 * on any [keys] change.
 * Cancels when the lifecycle drops below `RESUMED` or the keys change.
 */
@Composable
fun ResumedEffect(
    vararg keys: Any?,
    block: suspend CoroutineScope.() -> Unit,
) {
    val owner = LocalLifecycleOwner.current
    // A new block lambda is picked up without restarting; only owner or key changes restart the
    // effect.
    val currentBlock by rememberUpdatedState(block)
    LaunchedEffect(owner, *keys) {
        // Each return to RESUMED runs the block afresh.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            currentBlock()
        }
    }
}
