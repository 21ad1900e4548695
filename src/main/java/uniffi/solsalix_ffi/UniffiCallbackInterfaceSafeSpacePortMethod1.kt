/*
 * Declares a JNA callback that takes a handle, an Int descriptor and a Long through value, returns
 * through a Pointer out-parameter and reports status.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Pointer

public interface UniffiCallbackInterfaceSafeSpacePortMethod1 : com.sun.jna.Callback {
    public fun callback(uniffiHandle: Long,descriptor: Int,through: Long,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
