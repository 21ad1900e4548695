/*
 * JNA callback that receives a handle, a Long offset and a Byte origin, and returns its Long
 * result through a LongByReference.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Callback
import com.sun.jna.ptr.LongByReference

internal interface UniffiCallbackInterfaceSafeArchivePortMethod2 : Callback {
    fun callback(`uniffiHandle`: Long,`offset`: Long,`origin`: Byte,`uniffiOutReturn`: LongByReference,uniffiCallStatus: UniffiRustCallStatus,
    )
}
