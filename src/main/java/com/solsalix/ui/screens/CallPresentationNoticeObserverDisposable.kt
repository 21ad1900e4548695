/*
 * Ties a lifecycle observer to a Compose disposable effect, so disposing the effect detaches that
 * observer.
 */
package com.solsalix.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Holds the exact observer instance that dispose will remove.
 */
private class CallPresentationNoticeObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
  // Снимаем наблюдатель жизненного цикла при уходе эффекта.
  override fun dispose() {
    lifecycle.removeObserver(observer)
  }
}
