/*
 * Declares a JNA callback that takes a handle, a Long generation and a Long deadlineElapsedMillis,
 * returns through a Pointer out-parameter and reports status in a call-status struct.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Pointer

public interface UniffiCallbackInterfaceWakeAlarmPortMethod0 : com.sun.jna.Callback {
    public fun callback(uniffiHandle: Long,generation: Long,deadlineElapsedMillis: Long,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
