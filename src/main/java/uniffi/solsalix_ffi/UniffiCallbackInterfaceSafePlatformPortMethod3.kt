/*
 * Declares a JNA callback that takes a handle, uses a raw Pointer as its return slot and reports
 * status through a call-status struct.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Pointer

public interface UniffiCallbackInterfaceSafePlatformPortMethod3 : com.sun.jna.Callback {
    public fun callback(uniffiHandle: Long,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
