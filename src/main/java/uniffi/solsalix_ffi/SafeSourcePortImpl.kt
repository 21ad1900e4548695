/*
 * Lets a Rust-made stream stand wherever a SafeSourcePort is expected, such as the source argument
 * of importDocument; each interface method becomes one native call on the wrapped handle.
 */
package uniffi.solsalix_ffi

/**
 * A SafeSourcePort made by Rust.
 */
open class SafeSourcePortImpl(withHandle: UniffiWithHandle, handle: Long) : UniffiObject(
    handle,
    { h, status -> UniffiLib.uniffi_solsalix_ffi_fn_clone_safesourceport(h, status) },
    { h, status -> UniffiLib.uniffi_solsalix_ffi_fn_free_safesourceport(h, status) },
), SafeSourcePort {
    @Throws(SafeBridgeException::class)
    override fun `read`(`maximum`: UInt): ByteArray = callWithHandle {
        // maximum lowers from UInt to Int bits; a native error surfaces as SafeBridgeException.
        FfiConverterByteArray.lift(uniffiRustCallWithError(SafeBridgeException) { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_method_safesourceport_read(it, FfiConverterUInt.lower(`maximum`), status)
        })
    }

    override fun `releaseStream`() = callWithHandle {
        uniffiRustCall { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_method_safesourceport_release_stream(it, status)
        }
    }

    companion object
}
