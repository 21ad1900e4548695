package uniffi.solsalix_ffi

/**
 * What the relay did with a call packet.
 */
sealed class CallSendOutcome {
    object Accepted : CallSendOutcome()

    data class RetryLater(val `retryAfterMillis`: ULong) : CallSendOutcome()

    object Rejected : CallSendOutcome()

    companion object
}
