/*
 * Wraps a native parcel reader handle. Every method runs in callWithHandle, whose argument it is
 * passed as the handle to one native function, and the raw result is lifted through the matching
 * converter. The constructor gives UniffiObject the clone and free functions for this handle type.
 * read and readAt use uniffiRustCallWithError, so a native error surfaces as SafeBridgeException.
 */
package uniffi.solsalix_ffi

/**
 * Reads a received attachment. release() lets the core drop the parcel; close() frees the handle.
 */
open class ParcelReader(withHandle: UniffiWithHandle, handle: Long) : UniffiObject(
    handle,
    { h, status -> UniffiLib.uniffi_solsalix_ffi_fn_clone_parcelreader(h, status) },
    { h, status -> UniffiLib.uniffi_solsalix_ffi_fn_free_parcelreader(h, status) },
) {
    fun `groupId`(): String = callWithHandle {
        FfiConverterString.lift(uniffiRustCall { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_method_parcelreader_group_id(it, status)
        })
    }

    // maximum lowers from UInt to Int bits; the bytes come back in one buffer that
    // FfiConverterByteArray lifts.
    @Throws(SafeBridgeException::class)
    fun `read`(`maximum`: UInt): ByteArray = callWithHandle {
        FfiConverterByteArray.lift(uniffiRustCallWithError(SafeBridgeException) { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_method_parcelreader_read(it, FfiConverterUInt.lower(`maximum`), status)
        })
    }

    /**
     * maximum is an Int as the callers count bytes; it crosses as u32.
     */
    @Throws(SafeBridgeException::class)
    fun `readAt`(`offset`: ULong, `maximum`: Int): ByteArray = callWithHandle {
        // maximum passes straight through as an Int, while offset lowers from ULong to Long bits.
        FfiConverterByteArray.lift(uniffiRustCallWithError(SafeBridgeException) { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_method_parcelreader_read_at(it, FfiConverterULong.lower(`offset`), `maximum`, status)
        })
    }

    fun `release`() = callWithHandle {
        uniffiRustCall { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_method_parcelreader_release(it, status)
        }
    }

    fun `size`(): ULong = callWithHandle {
        FfiConverterULong.lift(uniffiRustCall { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_method_parcelreader_size(it, status)
        })
    }

    fun `viewOnly`(): Boolean = callWithHandle {
        FfiConverterBoolean.lift(uniffiRustCall { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_method_parcelreader_view_only(it, status)
        })
    }

    companion object
}
