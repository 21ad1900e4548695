/*
 * The result of one transmit attempt; RetryLater carries a minimum wait in milliseconds, zero by
 * default.
 */
package com.solsalix.call

/** Результат отправки сигнала. */
sealed interface CallSendOutcome {
    data object Accepted : CallSendOutcome
    data object Rejected : CallSendOutcome
    data class RetryLater(val retryAfterMillis: Long = 0L) : CallSendOutcome
}
