/*
 * Runs WebRTC call work on one daemon thread, so submitted tasks execute one at a time. call
 * blocks for a result, post queues work without waiting, schedule delays it, and shutdown stops
 * new submissions. The thread factory records the worker so call can detect re-entry.
 */
package com.solsalix.call

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Single serial worker thread that owns the WebRTC call objects. */
class CallMediaExecutor {
    /**
     * Volatile because the factory writes it on whichever thread triggers thread creation, while
     * call reads it from any caller.
     */
    @Volatile private var ownerThread: Thread? = null
    private val executor =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "solsalix-webrtc-call").apply {
                isDaemon = true
                ownerThread = this
            }
        }

    fun <T> call(work: () -> T): T {
        // Already on the worker: run inline instead of waiting on ourselves.
        if (Thread.currentThread() === ownerThread) return work()
        return try {
            executor.submit(Callable { work() }).get()
        } catch (error: ExecutionException) {
            // Rethrows the work's own exception instead of the wrapper.
            throw error.cause ?: error
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            throw error
        }
    }

    fun post(work: () -> Unit): Boolean =
        try {
            executor.execute(work)
            true
        } catch (_: RejectedExecutionException) {
            false
        }

    fun schedule(
        delayMillis: Long,
        work: () -> Unit,
    ): ScheduledFuture<*> = executor.schedule(Runnable { work() }, delayMillis, TimeUnit.MILLISECONDS)

    fun shutdown() = executor.shutdown()
}
