/*
 * JNA callback that receives a handle and a RustBuffer by value, writes its result through a raw
 * Pointer and reports status in UniffiRustCallStatus.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceSafeArchivePortMethod1 : Callback {
    fun callback(`uniffiHandle`: Long,`bytes`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,
    )
}
