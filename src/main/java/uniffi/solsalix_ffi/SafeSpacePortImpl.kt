/*
 * Lets a Rust-made space view stand wherever a SafeSpacePort is expected, such as the space
 * argument of importDocument. Each method becomes one native call on the wrapped handle, and
 * errors are raised as SafeBridgeException.
 */
package uniffi.solsalix_ffi

/**
 * A SafeSpacePort made by Rust.
 */
open class SafeSpacePortImpl(withHandle: UniffiWithHandle, handle: Long) : UniffiObject(
    handle,
    { h, status -> UniffiLib.uniffi_solsalix_ffi_fn_clone_safespaceport(h, status) },
    { h, status -> UniffiLib.uniffi_solsalix_ffi_fn_free_safespaceport(h, status) },
), SafeSpacePort {
    @Throws(SafeBridgeException::class)
    override fun `volume`(): SafeVolume = callWithHandle {
        FfiConverterTypeSafeVolume.lift(uniffiRustCallWithError(SafeBridgeException) { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_method_safespaceport_volume(it, status)
        })
    }

    // descriptor crosses as a raw Int, and through lowers from ULong to Long bits.
    @Throws(SafeBridgeException::class)
    override fun `allocate`(`descriptor`: Int, `through`: ULong) = callWithHandle {
        uniffiRustCallWithError(SafeBridgeException) { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_method_safespaceport_allocate(it, `descriptor`, FfiConverterULong.lower(`through`), status)
        }
    }

    companion object
}
