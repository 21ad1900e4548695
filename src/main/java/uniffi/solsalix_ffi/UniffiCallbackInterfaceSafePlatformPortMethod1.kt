/*
 * Declares a JNA callback that takes a handle, returns its result through the RustBuffer
 * out-parameter and reports status in uniffiCallStatus.
 */
package uniffi.solsalix_ffi

public interface UniffiCallbackInterfaceSafePlatformPortMethod1 : com.sun.jna.Callback {
    public fun callback(uniffiHandle: Long,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
