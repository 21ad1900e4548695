/*
 * Serves as the dispose result of a Compose DisposableEffect and resets the store's pending state
 * when the screen really leaves.
 */
package com.solsalix.ui.overlays

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import com.solsalix.BrandStore

class BrandOverlayDisposeEffect(
    private val activity: Activity?,
    private val store: BrandStore,
) : DisposableEffectResult {
    override fun dispose() {
        // Keep the pending candidate and code across configuration changes.
        if (activity == null || !activity.isChangingConfigurations) {
            store.sbrositKandidata()
            store.kod.value = ""
        }
    }
}
