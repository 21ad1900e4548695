/*
 * A JNA callback taking a long data value and a poll-result byte.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Callback

internal interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(data: Long, pollResult: Byte)
}
