/*
 * JNA callback signature taking a handle and url buffer; it returns Unit, so results travel
 * through the passed buffer and status.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Callback

internal interface UniffiCallbackInterfaceLegacyCapacityAuthorizerMethod0: Callback {
    public fun callback(
        uniffiHandle: Long,
        `url`: RustBuffer.ByValue,
        uniffiOutReturn: RustBuffer,
        uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
