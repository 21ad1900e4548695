package com.solsalix.ui

import androidx.compose.runtime.DisposableEffectResult

import kotlinx.coroutines.ExecutorCoroutineDispatcher

// При выходе из композиции закрывает обе выделенные очереди (действий и ленты).
class ExecutorQueuesCloser(
    private val actionQueue: ExecutorCoroutineDispatcher,
    private val lentaQueue: ExecutorCoroutineDispatcher
) : DisposableEffectResult {
    override fun dispose() {
        // Closing shuts down the executors' threads, so nothing can be dispatched to either queue
        // afterwards.
        actionQueue.close()
        lentaQueue.close()
    }
}
