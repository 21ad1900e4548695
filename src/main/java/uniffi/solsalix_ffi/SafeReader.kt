package uniffi.solsalix_ffi

/**
 * Reads a document out of the safe: request a range, then take it once ready.
 */
open class SafeReader(withHandle: UniffiWithHandle, handle: Long) : UniffiObject(
    handle,
    { h, status -> UniffiLib.uniffi_solsalix_ffi_fn_clone_safereader(h, status) },
    { h, status -> UniffiLib.uniffi_solsalix_ffi_fn_free_safereader(h, status) },
) {
    fun `request`(`offset`: ULong, `length`: UInt) = callWithHandle {
        uniffiRustCall { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_method_safereader_request(it, FfiConverterULong.lower(`offset`), FfiConverterUInt.lower(`length`), status)
        }
    }

    /**
     * Null until the requested range is ready.
     */
    @Throws(SafeBridgeException::class)
    fun `take`(): ByteArray? = callWithHandle {
        FfiConverterOptionalByteArray.lift(uniffiRustCallWithError(SafeBridgeException) { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_method_safereader_take(it, status)
        })
    }

    companion object
}
