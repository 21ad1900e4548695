/*
 * Declares an internal JNA callback that receives callbackData and a by-value result struct
 * holding a Short and its call status.
 */
package uniffi.solsalix_ffi

internal interface UniffiForeignFutureCompleteI16 : com.sun.jna.Callback {
    public fun callback(callbackData: Long,result: UniffiForeignFutureResultI16.UniffiByValue,
    ): Unit
}
