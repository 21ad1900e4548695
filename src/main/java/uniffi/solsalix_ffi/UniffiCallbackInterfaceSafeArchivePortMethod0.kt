/*
 * JNA callback that receives a handle and an Int maximum and writes its result into the passed
 * RustBuffer.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Callback

internal interface UniffiCallbackInterfaceSafeArchivePortMethod0 : Callback {
    fun callback(`uniffiHandle`: Long,`maximum`: Int,`uniffiOutReturn`: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,
    )
}
