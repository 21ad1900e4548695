/*
 * Declares a JNA callback that takes a handle, a Long generation and a Byte named active, returns
 * through a Pointer out-parameter and reports status.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Pointer

public interface UniffiCallbackInterfaceWakeAlarmPortMethod1 : com.sun.jna.Callback {
    public fun callback(uniffiHandle: Long,generation: Long,active: Byte,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
