/*
 * Models native-call errors as a sealed exception whose one case, Failure, reports its code string
 * as the message.
 */
package uniffi.solsalix_ffi

/** Error crossing the FFI boundary. */

sealed class SafeBridgeException: Exception() {
    
    class Failure(
        val `code`: String
        ) : SafeBridgeException() {
        override val message
            get() = "code=${ `code` }"
    }
    
    /**
     * Passed as the handler for failing calls; lift decodes the error buffer into an exception.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<SafeBridgeException> {
        override fun lift(error_buf: RustBuffer.ByValue): SafeBridgeException = FfiConverterTypeSafeBridgeError.lift(error_buf)
    }
    
}
