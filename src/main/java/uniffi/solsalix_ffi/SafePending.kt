package uniffi.solsalix_ffi

/**
 * A safe command in flight; Rust's executor completes it.
 */
open class SafePending(withHandle: UniffiWithHandle, handle: Long) : UniffiObject(
    handle,
    { h, status -> UniffiLib.uniffi_solsalix_ffi_fn_clone_safepending(h, status) },
    { h, status -> UniffiLib.uniffi_solsalix_ffi_fn_free_safepending(h, status) },
) {
    /**
     * Null until the command has finished.
     */
    @Throws(SafeBridgeException::class)
    fun `take`(): SafeAnswer? = callWithHandle {
        FfiConverterOptionalTypeSafeAnswer.lift(uniffiRustCallWithError(SafeBridgeException) { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_method_safepending_take(it, status)
        })
    }

    companion object
}
