/*
 * JNA callback type that native code calls with a handle and that returns a Long.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Callback

internal interface UniffiCallbackInterfaceClone : Callback {
    @Throws(InternalException::class)
    fun callback(`handle`: Long
    ): Long
}
