/*
 * Declares a JNA callback that takes a handle and an Int maximum, fills the RustBuffer
 * out-parameter and reports status in uniffiCallStatus.
 */
package uniffi.solsalix_ffi

public interface UniffiCallbackInterfaceSafeSourcePortMethod0 : com.sun.jna.Callback {
    public fun callback(uniffiHandle: Long,maximum: Int,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
