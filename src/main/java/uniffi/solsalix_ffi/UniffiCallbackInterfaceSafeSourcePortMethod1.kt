/*
 * Declares a JNA callback that takes only a handle, returns through a Pointer out-parameter and
 * reports status in a call-status struct.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Pointer

public interface UniffiCallbackInterfaceSafeSourcePortMethod1 : com.sun.jna.Callback {
    public fun callback(uniffiHandle: Long,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
