/*
 * JNA callback type that native code calls with a handle and that returns nothing.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Callback

internal interface UniffiCallbackInterfaceFree : Callback {
    fun callback(`handle`: Long,
    )
}
