/*
 * JNA callback that receives only a handle and writes its result through a raw Pointer.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceSafeArchivePortMethod5 : Callback {
    fun callback(`uniffiHandle`: Long,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,
    )
}
