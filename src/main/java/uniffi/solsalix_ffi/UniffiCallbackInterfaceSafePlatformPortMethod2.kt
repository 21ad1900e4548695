/*
 * Declares a JNA callback that takes a handle, fills a RustBuffer out-parameter with its result
 * and records status in uniffiCallStatus.
 */
package uniffi.solsalix_ffi

public interface UniffiCallbackInterfaceSafePlatformPortMethod2 : com.sun.jna.Callback {
    public fun callback(uniffiHandle: Long,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
