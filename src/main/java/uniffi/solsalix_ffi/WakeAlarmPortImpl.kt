/*
 * Wraps a Rust-made wake alarm handle as a WakeAlarmPort, keeping the UniffiObject handle rules.
 * Each method gets a fresh handle clone from callWithHandle, lowers its arguments, and runs the
 * native method under a new status that uniffiRustCallWithError checks afterwards.
 */
package uniffi.solsalix_ffi

/**
 * A WakeAlarmPort made by Rust.
 */
open class WakeAlarmPortImpl(withHandle: UniffiWithHandle, handle: Long) : UniffiObject(
    handle,
    { h, status -> UniffiLib.uniffi_solsalix_ffi_fn_clone_wakealarmport(h, status) },
    { h, status -> UniffiLib.uniffi_solsalix_ffi_fn_free_wakealarmport(h, status) },
), WakeAlarmPort {
    @Throws(WakeAlarmException::class)
    override fun `schedule`(`generation`: ULong, `deadlineElapsedMillis`: ULong) = callWithHandle {
        // `it` is the cloned handle. A code-1 status is lifted by WakeAlarmException's companion
        // into that error, and code 2 becomes an InternalException.
        uniffiRustCallWithError(WakeAlarmException) { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_method_wakealarmport_schedule(it, FfiConverterULong.lower(`generation`), FfiConverterULong.lower(`deadlineElapsedMillis`), status)
        }
    }

    @Throws(WakeAlarmException::class)
    override fun `processing`(`generation`: ULong, `active`: Boolean) = callWithHandle {
        // The same path as schedule, with the flag lowered by FfiConverterBoolean.
        uniffiRustCallWithError(WakeAlarmException) { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_method_wakealarmport_processing(it, FfiConverterULong.lower(`generation`), FfiConverterBoolean.lower(`active`), status)
        }
    }

    companion object
}
