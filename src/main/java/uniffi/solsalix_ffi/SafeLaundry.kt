/*
 * Three top-level native functions, each of which lowers its arguments, makes one native call and
 * lifts the result.
 */
package uniffi.solsalix_ffi

// The metadata laundry: strips what a file says about its origin before it enters the safe.

@Throws(SafeBridgeException::class)
fun `safeLaundryClean`(`source`: ByteArray, `mediaType`: String): SafeLaundered =
    FfiConverterTypeSafeLaundered.lift(uniffiRustCallWithError(SafeBridgeException) { status ->
        UniffiLib.uniffi_solsalix_ffi_fn_func_safe_laundry_clean(FfiConverterByteArray.lower(`source`), FfiConverterString.lower(`mediaType`), status)
    })

/**
 * Needs only the media type, so it can be asked before any file bytes are read.
 */
fun `safeLaundryIsCleanable`(`mediaType`: String): Boolean =
    FfiConverterBoolean.lift(uniffiRustCall { status ->
        UniffiLib.uniffi_solsalix_ffi_fn_func_safe_laundry_is_cleanable(FfiConverterString.lower(`mediaType`), status)
    })

/**
 * Sends the whole byte array across and, unlike safeLaundryClean, declares no SafeBridgeException.
 */
fun `safeLaundryIsPasswordOffice`(`source`: ByteArray): Boolean =
    FfiConverterBoolean.lift(uniffiRustCall { status ->
        UniffiLib.uniffi_solsalix_ffi_fn_func_safe_laundry_is_password_office(FfiConverterByteArray.lower(`source`), status)
    })
