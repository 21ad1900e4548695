/*
 * Declares a JNA callback that takes a handle and two by-value RustBuffers, writes a single byte
 * result through ByteByReference and reports status in uniffiCallStatus.
 */
package uniffi.solsalix_ffi

public interface UniffiCallbackInterfaceSafePlatformPortMethod6 : com.sun.jna.Callback {
    public fun callback(uniffiHandle: Long,safe: RustBuffer.ByValue,selected: RustBuffer.ByValue,uniffiOutReturn: com.sun.jna.ptr.ByteByReference,uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
