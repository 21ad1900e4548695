/*
 * Declares a JNA callback that takes a handle, a Long generation and four RustBuffer.ByValue
 * arguments passed by value, then writes its result into a RustBuffer out-parameter and its status
 * into uniffiCallStatus.
 */
package uniffi.solsalix_ffi

public interface UniffiCallbackInterfaceSafePlatformPortMethod4 : com.sun.jna.Callback {
    public fun callback(uniffiHandle: Long,safe: RustBuffer.ByValue,generation: Long,binding: RustBuffer.ByValue,device: RustBuffer.ByValue,aad: RustBuffer.ByValue,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
