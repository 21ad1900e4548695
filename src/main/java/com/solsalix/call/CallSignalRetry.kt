/*
 * Sends one prepared signal with at most three attempts. It stops early when sending is no longer
 * allowed, the deadline has passed or the thread is interrupted. Clock, pause and transport are
 * passed in.
 */
package com.solsalix.call

/** Отправка готового сигнала с ограниченным числом повторов. */
object CallSignalRetry {
    private val delays = longArrayOf(120L, 360L)

    fun send(
        signal: CallSignal,
        deadlineElapsed: Long,
        now: () -> Long,
        isAllowed: () -> Boolean,
        pause: (Long) -> Unit,
        transmit: (CallSignal) -> CallSendOutcome,
    ): Boolean {
        // Runs attempts 0, 1 and 2; the last has no delay entry, so RetryLater there returns
        // false.
        for (attempt in 0..delays.size) {
            if (!isAllowed() || now() >= deadlineElapsed || Thread.currentThread().isInterrupted) {
                return false
            }
            when (val outcome = transmit(signal)) {
                CallSendOutcome.Accepted -> return true
                CallSendOutcome.Rejected -> return false
                is CallSendOutcome.RetryLater -> {
                    if (attempt == delays.size) return false
                    // A hint can lengthen the wait but not past 360 ms. On attempt 0, a hint of
                    // 200 waits 200 instead of 120, while a hint of 500 gives up.
                    val delay = maxOf(delays[attempt], outcome.retryAfterMillis)
                    if (delay > delays.last() || delay >= deadlineElapsed - now()) return false
                    try {
                        pause(delay)
                    } catch (_: InterruptedException) {
                        // Catching cleared the interrupt flag, so it is set again for callers.
                        Thread.currentThread().interrupt()
                        return false
                    }
                }
            }
        }
        return false
    }
}
