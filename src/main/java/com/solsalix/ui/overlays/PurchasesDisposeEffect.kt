/*
 * Binds the lifecycle observer to composition: it is added when the effect starts and removed on
 * dispose, which also closes the purchases object; a new lifecycle or observer restarts the
 * effect.
 */
package com.solsalix.ui.overlays

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.solsalix.SolsalixApplication

@Composable
internal fun PurchasesDisposeEffect(
    lifecycle: Lifecycle,
    observer: LifecycleEventObserver,
    app: SolsalixApplication,
) = DisposableEffect(lifecycle, observer) {
    lifecycle.addObserver(observer)
    onDispose {
        lifecycle.removeObserver(observer)
        // runCatching keeps a failing close from throwing during disposal.
        runCatching { app.purchases.close() }
    }
}
