package uniffi.solsalix_ffi

/**
 * An erasure of the safe that survives restarts.
 */
open class SafeErasure(withHandle: UniffiWithHandle, handle: Long) : UniffiObject(
    handle,
    { h, status -> UniffiLib.uniffi_solsalix_ffi_fn_clone_safeerasure(h, status) },
    { h, status -> UniffiLib.uniffi_solsalix_ffi_fn_free_safeerasure(h, status) },
) {
    /**
     * True when the erasure has finished.
     */
    fun `step`(): Boolean = callWithHandle {
        FfiConverterBoolean.lift(uniffiRustCall { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_method_safeerasure_step(it, status)
        })
    }

    companion object
}
