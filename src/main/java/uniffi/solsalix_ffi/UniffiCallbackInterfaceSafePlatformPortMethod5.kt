/*
 * Declares a JNA callback that takes a handle, four by-value RustBuffers, and Long generation and
 * transfer values; it returns through a Pointer out-parameter and reports status in
 * uniffiCallStatus.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Pointer

public interface UniffiCallbackInterfaceSafePlatformPortMethod5 : com.sun.jna.Callback {
    public fun callback(uniffiHandle: Long,safe: RustBuffer.ByValue,generation: Long,binding: RustBuffer.ByValue,envelope: RustBuffer.ByValue,aad: RustBuffer.ByValue,transfer: Long,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
