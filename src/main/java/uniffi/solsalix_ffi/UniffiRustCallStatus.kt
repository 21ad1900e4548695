package uniffi.solsalix_ffi

import com.sun.jna.Structure

/**
 * The out-status every call ends with: code 0 success, 1 a serialized error, 2 a raw UTF-8 panic
 * message.
 */
@Structure.FieldOrder("code", "error_buf")
open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue : UniffiRustCallStatus(), Structure.ByValue
}
