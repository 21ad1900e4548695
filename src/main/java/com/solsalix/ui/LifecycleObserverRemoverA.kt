package com.solsalix.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// При выходе из композиции снимает наблюдателя с жизненного цикла владельца.
class LifecycleObserverRemoverA(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Otherwise the lifecycle keeps holding the observer and keeps sending it events after
     * disposal.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
