/*
 * Declares a JNA callback that native code calls with a handle; the method writes its Int result
 * through uniffiOutReturn and reports its outcome in uniffiCallStatus.
 */
package uniffi.solsalix_ffi

public interface UniffiCallbackInterfaceSafePlatformPortMethod0 : com.sun.jna.Callback {
    public fun callback(uniffiHandle: Long,uniffiOutReturn: com.sun.jna.ptr.IntByReference,uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
