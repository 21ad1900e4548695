package uniffi.solsalix_ffi

/**
 * Runs the safe's queued work, one task per call.
 */
open class SafeExecutor(withHandle: UniffiWithHandle, handle: Long) : UniffiObject(
    handle,
    { h, status -> UniffiLib.uniffi_solsalix_ffi_fn_clone_safeexecutor(h, status) },
    { h, status -> UniffiLib.uniffi_solsalix_ffi_fn_free_safeexecutor(h, status) },
) {
    /**
     * True when a task was run.
     */
    fun `dispatchNext`(): Boolean = callWithHandle {
        FfiConverterBoolean.lift(uniffiRustCall { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_method_safeexecutor_dispatch_next(it, status)
        })
    }

    companion object
}
