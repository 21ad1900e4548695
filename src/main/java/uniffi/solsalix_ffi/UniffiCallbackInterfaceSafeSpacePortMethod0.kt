/*
 * Declares a JNA callback that takes a handle, writes its result into a RustBuffer out-parameter
 * and reports status in uniffiCallStatus.
 */
package uniffi.solsalix_ffi

public interface UniffiCallbackInterfaceSafeSpacePortMethod0 : com.sun.jna.Callback {
    public fun callback(uniffiHandle: Long,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
