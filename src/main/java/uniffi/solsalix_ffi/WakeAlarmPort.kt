package uniffi.solsalix_ffi

/**
 * A foreign-implemented alarm that wakes the core for a connection deadline.
 */
public interface WakeAlarmPort {
    @Throws(WakeAlarmException::class)
    fun `schedule`(`generation`: ULong, `deadlineElapsedMillis`: ULong)

    @Throws(WakeAlarmException::class)
    fun `processing`(`generation`: ULong, `active`: Boolean)

    companion object
}
