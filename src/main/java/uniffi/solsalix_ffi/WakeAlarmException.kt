package uniffi.solsalix_ffi

/**
 * The error a Kotlin WakeAlarmPort reports to Rust.
 */
sealed class WakeAlarmException : Exception() {
    class Unavailable : WakeAlarmException()

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<WakeAlarmException> {
        override fun lift(error_buf: RustBuffer.ByValue): WakeAlarmException = FfiConverterTypeWakeAlarmError.lift(error_buf)
    }
}
